/*
 * Waits for the Iridium service to report readiness, swaps a connecting layout for a connected one
 * and tells the host activity. A CmClient is created in onCreate, bound in onResume and
 * disconnected in onPause. Once the client calls onReady, retryConnectionRunnable asks for the
 * transfer status, and each onOperatingStatus either ends the loop or schedules another request.
 * The connectionReady flag stops the loop and blocks a second start, and onAttach requires the
 * host to implement CheckIridiumConnectionListener.
 */
package com.belvaren.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.demo.R;

import java.util.Date;

public class CheckIridiumConnectionFragment extends com.actionbarsherlock.app.SherlockFragment implements CmCallback {

    private final static String TAG = CheckIridiumConnectionFragment.class.getSimpleName();

    private CmClient connectionManager;
    private LinearLayout connectingLayout;
    private LinearLayout connectedLayout;
    private View rootView;
    /**
     * Set in onAttach from the host activity and called once the service reports a positive code.
     */
    CheckIridiumConnectionListener listener;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there and may touch
     * views.
     */
    Handler handler;
    /**
     * Volatile so that a write made in a handler runnable is seen by callbacks on whatever thread
     * they arrive on.
     */
    volatile boolean connectionReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment is passed as the CmCallback, so the service's replies arrive in the
        // callback methods below.
        connectionManager = new CmClient(getSherlockActivity(), 0, this);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, layout params from the XML root are not resolved against the
        // container.
        rootView	= inflater.inflate(R.layout.fragment_check_iridium_connection, null);
        connectingLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_satellite_connecting);
        connectedLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_satellite_connected);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            listener = (CheckIridiumConnectionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                + " must implement CheckIridiumConnectionFragment.CheckIridiumConnectionFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding only when not already connected avoids a second bind when the fragment resumes
        // after a short pause.
        if (!connectionManager.isConnectedToService()) connectionManager.bindService();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onResume, so the connection is held only between resume and pause.
        if (connectionManager.isConnectedToService()) connectionManager.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The client is nulled after release, so a retry still queued on the handler finds null
        // and does nothing.
        if (connectionManager != null) {
            connectionManager.release();
            connectionManager = null;
        }
    }

    /**
     * Callback when Iridium service is ready.
     */
    @Override
    public void onReady() {

        Logger.debug(TAG, "cmConnected");
        // Starts the polling loop: request status, get onOperatingStatus, retry after 5 s until
        // connected.
        if (!connectionReady) handler.post(retryConnectionRunnable);
    }

    /**
     * Callback during registration.
     */
    @Override
    public void onOperatingStatus(int status, int svcErrorCode, BluetoothDevice device) {

        Logger.debug(TAG, "status report " + status);

        // A positive svcErrorCode counts as success: it is stored as a string under the
        // registration key, so 42 becomes "42", and the connected state is shown. Zero or a
        // negative value leads to another status request after 5000 ms.
        if (svcErrorCode > 0) {
            // commit() writes synchronously before the listener is told, so the stored value is in
            // place for whatever the host does next.
            getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS).edit()
                    .putString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", String.valueOf(svcErrorCode))
                    .commit();
            // The UI switch and the listener call go through the handler so they run on the main
            // thread, after the preference write.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionReady = true;
                    showConnectedState();
                    listener.onConnected();
                }
            });
        } else {
            handler.postDelayed(retryConnectionRunnable, 5000); // retry in 5 seconds
        }
    }

    /**
     * Requests the transfer status as long as the connection isn't ready.
     */
    Runnable retryConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // The null check covers a retry that fires after onDestroy. The flag check ends the
            // loop once a positive code has arrived.
            if (!connectionReady && connectionManager != null) {
                Logger.debug(TAG, "getTstStatus");
                connectionManager.requestTransferStatus();
            }
        }
    };

    /**
     * Interface that needs to be implemented by the host activity to be told when the connection is established.
     */
    public interface CheckIridiumConnectionListener {
        /**
         * Called on the main thread once the service gives a positive code.
         */
        public void onConnected();
    }

    private void showConnectedState() {
        // Uses the platform's short animation duration so each fade matches the system's standard
        // timing.
        final int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Fades the connecting layout out, then hides it and fades the connected layout in from
        // transparent after one more animTime delay, so the swap takes about three short durations
        // in all.
        connectingLayout.animate().alpha(0f).setDuration(animTime).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                connectingLayout.setVisibility(View.GONE);
                connectedLayout.setAlpha(0f);
                connectedLayout.setVisibility(View.VISIBLE);
                // setListener(null) clears any listener left on this view's animator, so the
                // fade-in fires no earlier callback.
                connectedLayout.animate().setStartDelay(animTime).alpha(1f).setDuration(animTime).setListener(null);
            }
        });
    }



     /*
     * Not implemented
     */

    @Override
    public void onServiceStatus(int arg0, int arg1) {
    }

    @Override
    public void onDeviceConnected(int arg0, BluetoothDevice arg1) {

    }

    @Override
    public void onRequestUpdated(long arg0, long arg1, int arg2, int arg3,
                                   String arg4, int arg5) {
    }

    @Override
    public void onWeatherForecastReceived(long arg0, String arg1) {
    }

    @Override
    public void onMessage(int arg0, String arg1) {

    }

    @Override
    public void onTransferActivity(int arg0) {
    }

    @Override
    public void onRepeatedPdrStatus(boolean arg0, int arg1) {
    }

    @Override
    public void onCmDisconnected() {

    }

    @Override
    public void onMarlinWeatherReceived(int arg0) {
    }

    @Override
    public void onUpdateFileReceived(String arg0) {
    }

    @Override
    public void onResponse(EmailMessage arg0) {
    }

    @Override
    public void onMailboxCheckStatus(IrdSvcReturnCode arg0) {
    }

    @Override
    public void onRepeatedPdrSetupStatus(IrdSvcReturnCode arg0) {
    }

    @Override
    public void onLocationReport(boolean arg0, String arg1, String arg2,
                                int arg3, float arg4, Date arg5, int arg6, boolean arg7) {

    }


}
