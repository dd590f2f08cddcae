package com.belvaren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Enabled when an alarm is scheduled. Each alarm starts LocationPeriodicService, which reports
 * once and stops.
 */
public class LocationScheduledReceiver extends BroadcastReceiver {

    private final static String SCHEDULER_TAG = LocationScheduledReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(SCHEDULER_TAG, "Received an intent.");
        context.startService(new Intent(context, LocationPeriodicService.class));
    }

    /**
     * schedule and cancel both build this same intent with request code 0. AlarmManager.cancel
     * therefore matches the alarm set earlier.
     */
    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.belvaren.demo.LOCATION_ALARM");
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pending;
    }

    /**
     * Enable the receiver and schedule a repeating alarm that starts the location service.
     * @param context context used to reach the alarm service
     * @param intervalMillis interval between alarms
     * @param cancelExisting whether to cancel the current alarm first
     */
    public static void schedule(Context context, long intervalMillis, boolean cancelExisting) {
        // Enabled first, so the alarms set below are not delivered to a disabled receiver.
        enableReceiver(context);
        PendingIntent alarmIntent = createPendingIntent(context);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (cancelExisting) {
            alarm.cancel(alarmIntent);
        }
        // Wakes the device and first fires 1 s from now on the elapsed clock, then every
        // intervalMillis. On API 19 and later the system may shift repeats.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, intervalMillis, alarmIntent);
    }

    /**
     * Cancels the alarm only and leaves the receiver enabled.
     */
    public static void cancel(Context context) {
        PendingIntent alarmIntent = createPendingIntent(context);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(alarmIntent);
    }

    /**
     * DONT_KILL_APP keeps the running process alive while the component state changes.
     */
    public static void disableReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, LocationScheduledReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void enableReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, LocationScheduledReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
