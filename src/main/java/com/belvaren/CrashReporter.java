/*
 * Handles uncaught exceptions for a process in four steps: it may schedule a restart of CMService,
 * writes the stack trace and the matching logcat lines to a timestamped file, shows
 * CrashWarningActivity with the exception message, and then exits the process. The caller must
 * install an instance as an uncaught-exception handler after building it. The constructor records
 * whatever default handler was in place at that moment.
 */
package com.belvaren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.obvavik.utils.Logger;
import com.belvaren.cm.service.CMService;
import com.belvaren.kiosk.CrashWarningActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    public static final String EXTRA_WARNING_MESSAGE = "warning-message";

    private Thread.UncaughtExceptionHandler defaultHandler;
    private String logPrefix;
    private Context context;

    private static final String TAG = CrashReporter.class.getSimpleName();

    /**
     * The prefix serves both as the stem of the trace file path and as the switch for the restart.
     * It must include a directory, because the parent of the resulting file is dereferenced and
     * created.
     */
    public CrashReporter(String prefix, Context appContext) {
        logPrefix = prefix;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        context = appContext;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.d("AppUncaughtException", "Uncaught Exception");

        // Schedule a restart of CMService one second from now
        if(logPrefix.contains("CMSERVICE")){
            Intent intent = new Intent(context, CMService.class);
            intent.setPackage(CMService.class.getPackage().getName());
            PendingIntent pending = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pending);
            Log.d(TAG, "Restart CMService");
        }

        final Date d = new Date(System.currentTimeMillis());
        final SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH-mm-ss");

        // For a prefix P the file is named P_yyyy.MM.dd_HH-mm-ss.txt. Two crashes within the same
        // second therefore share a name, and the later one overwrites the earlier.
        String path = logPrefix + "_" + df.format(d) + ".txt";

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        // Write failures are swallowed so that the warning screen and the exit still happen.
        try {
            File traceFile = new File(path);
            traceFile.getParentFile().mkdirs();
            BufferedWriter bos = new BufferedWriter(new FileWriter(traceFile));
            bos.write(stacktrace + "\n");
            writeLogcat(bos);

            bos.flush();
            bos.close();

        } catch (IOException ignored) {

        }

        // Show warning
        startWarningActivity(e);

        // force kill the application
        System.exit(0);
    }

    private void startWarningActivity(Throwable e) {
        Intent intent = new Intent(context, CrashWarningActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_WARNING_MESSAGE, e.getMessage());
        Log.e("AppUncaughtException", "Exception Message:" + e.getMessage(), e);
        context.startActivity(intent);
    }

    private void writeLogcat(BufferedWriter bos) {
        try {

            String pid = Integer.toString(android.os.Process.myPid());

            // -d dumps the current log buffer and returns instead of following it, so the readLine
            // loop ends. -v time prefixes each line with its timestamp.
            final String[] command = {"logcat", "-d", "-v", "time"};

            Process process = Runtime.getRuntime().exec(command);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Keeps only the lines whose text contains the process id digits anywhere, using a
                // plain substring match.
                if(line.contains(pid)){

                    bos.append(line + "\n");

                }
            }

        }
        catch (IOException e) {
            Logger.errorWithStackTrace(TAG, "print logcat failed", e);
        }
    }

}
