/*
 * Turns broadcast intents into message codes posted to a Handler that the owner supplies and can
 * swap. Iridium service events for start, sent message, new message and new alert each become a
 * fixed empty message. A Bluetooth adapter turning off becomes message 3. A completed GPS fix is
 * forwarded with its location and schedules the next location request five minutes later. If no
 * handler is set, every event is logged and dropped.
 */
package com.belvaren.cm.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import cls.thoriumx.IridiumServiceAPI.VmsLocation;

import com.obvavik.utils.Logger;

public class ServiceEventReceiver extends BroadcastReceiver {
    private static final String TAG = ServiceEventReceiver.class.getSimpleName();

    /**
     * Volatile so that a handler replaced through setHandler from another thread is seen by the
     * next onReceive.
     */
    private volatile Handler handler;

    public ServiceEventReceiver(Handler handler) {
        this.handler = handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getAction();
        Logger.info(TAG, "Received event " + event);

        // Events that arrive while no handler is set are lost, not queued for a later handler.
        if (this.handler == null) {
            Logger.info(TAG, "Service handler is null");
            return;
        }

        switch (event) {
            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_STARTED_BEVENT":
                Logger.info(TAG, "Iridium service has started, attempt to connect...");
                // New user messages and new alerts both post -6, so the handler cannot tell them
                // apart by code.
                this.handler.sendEmptyMessage(-5);
                break;
            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_SENT_BEVENT":
                Logger.info(TAG, "Event of message sent by Iridium Service");
                this.handler.sendEmptyMessage(-7);
                break;
            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_USER_MESSAGE_BEVENT":
                Logger.info(TAG, "Event of new message received by Iridium Service");
                this.handler.sendEmptyMessage(-6);
                break;
            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_ALERT_BEVENT":
                Logger.info(TAG, "Event of new alert received by Iridium Service");
                this.handler.sendEmptyMessage(-6);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                Logger.info(TAG, "Bluetooth state changed.");
                // A missing extra defaults to 0. Only STATE_OFF sends a message; other states such
                // as turning on are ignored.
                int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                if (currentState == BluetoothAdapter.STATE_OFF) {
                    Logger.info(TAG, "Bluetooth turned off");
                    this.handler.sendEmptyMessage(3);
                }

                break;
            case "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_NEW_GPS_FIX_REQUEST_BEVENT":
                /*
                Update the location.
                 */
                boolean hasTimedOut = intent.getBooleanExtra("isLocationRequestTimedout", true);

                if (!hasTimedOut) {
                    // getParcelableExtra returns null when the key is absent, and that null is
                    // forwarded as the location.
                    VmsLocation location = (VmsLocation) intent.getParcelableExtra("locationDataKey");
                    Logger.debug(TAG, "Received new location via broadcast " + location);

                    Message msg = new Message();
                    msg.what = -8;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA", location);
                    msg.setData(bundle);
                    this.handler.sendMessage(msg);

                    //Reschedule next auto refresh.
                    this.handler.removeMessages(-9);

                    Message reqGpsMsg = new Message();
                    reqGpsMsg.what = -9;
                    //Schedule next request after 5 minutes.
                    this.handler.sendMessageDelayed(reqGpsMsg, TimeUnit.MINUTES.toMillis(5));
                } else {
                    Logger.debug(TAG, "GPS location request timed out");
                }

                break;
        }
    }
}
