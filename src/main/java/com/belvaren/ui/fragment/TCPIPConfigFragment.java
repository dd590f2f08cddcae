/*
 * Inflates the TCP/IP configuration screen, looks up its progress bar and logs the path of a
 * configuration XML file on external storage. It implements CmCallback, but every callback method
 * has an empty body, so no callback delivered to it changes the screen.
 */
package com.belvaren.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.actionbarsherlock.app.SherlockFragment;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;

import java.io.File;
import java.util.Date;

public class TCPIPConfigFragment extends SherlockFragment implements CmCallback
{
    private static final String TAG = TCPIPConfigFragment.class.getSimpleName();

    private Context context;

    private View rootView;

    private ProgressBar progressBar;

    private StyleableTextView statusText;

    private StyleableTextView detailText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getSherlockActivity();

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        rootView = layoutInflater.inflate(R.layout.fragment_tcpipconfig, null);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_thoriumLog_parsing);

      

        // Constructing a File only builds a path; nothing is read here and the file need not
        // exist.
        File logFile = new File("/sdcard/Android/data/com.belvaren/files/Config/configtcpip.xml");
        
        Log.d(TAG, "file is " + logFile);
       

       

        return rootView;
    }

    /**
     * This and every callback after it ignores its arguments and does nothing.
     */
    @Override
    public void onMessage(int arg0, String arg1)
    {

    }

    @Override
    public void onLocationReport(boolean connected, String geo, String desc, int temperatureUnit,
                                float temperature, Date date, int icon, boolean cached)
    {

    }

    @Override
    public void onOperatingStatus(int id, int battery, BluetoothDevice device)
    {

    }

    @Override
    public void onCmDisconnected()
    {

    }

    @Override
    public void onReady()
    {

    }

    @Override
    public void onRepeatedPdrStatus(boolean isReady, int deviceType)
    {

    }

    @Override
    public void onDeviceConnected(int id, BluetoothDevice mBTDevice)
    {

    }

    @Override
    public void onMarlinWeatherReceived(int arg0)
    {

    }

    @Override
    public void onWeatherForecastReceived(long arg0, String arg1)
    {

    }

    @Override
    public void onMailboxCheckStatus(IrdSvcReturnCode arg0)
    {

    }

    @Override
    public void onRepeatedPdrSetupStatus(IrdSvcReturnCode arg0)
    {

    }

    @Override
    public void onResponse(EmailMessage arg0)
    {

    }

    @Override
    public void onServiceStatus(int arg0, int arg1)
    {

    }

    @Override
    public void onRequestUpdated(long arg0, long arg1, int arg2, int arg3, String arg4, int arg5)
    {

    }

    @Override
    public void onUpdateFileReceived(String message)
    {

    }

    @Override
    public void onTransferActivity(int state)
    {

    }

}
