/*
 * Declares the notifications a listener receives from the CM service side: readiness and
 * disconnection, device, operating and service status, incoming messages and e-mail responses,
 * mailbox and repeated-PDR results, file and weather arrivals, transfer activity, request updates
 * and location reports. Every method returns void, so an implementer can only react and cannot
 * hand a result back through the call. Because there are no default methods, a concrete
 * implementer must provide all sixteen.
 */
package com.belvaren.cm.callback;

import android.bluetooth.BluetoothDevice;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.belvaren.cm.command.message.EmailMessage;

import java.util.Date;

/* Callback interface */

public interface CmCallback {
    public void onReady();
    public void onRepeatedPdrStatus(boolean enabled, int frequencyMinutes);
    public void onMessage(int seqNum, String dateTime);
    public void onMarlinWeatherReceived(int result);
    public void onUpdateFileReceived(String fileName);
    public void onMailboxCheckStatus(IrdSvcReturnCode status);
    public void onResponse(EmailMessage message);
    public void onWeatherForecastReceived(long requestId, String forecast);
    public void onOperatingStatus(int status, int thoriumId, BluetoothDevice device);
    public void onServiceStatus(int status, int thoriumId);
    public void onDeviceConnected(int newState, BluetoothDevice device);
    public void onTransferActivity(int flags);
    public void onCmDisconnected();
    public void onRepeatedPdrSetupStatus(IrdSvcReturnCode status);
    public void onRequestUpdated(long clientId, long cmId, int status, int code, String message,
            int requestType);
    /**
     * Latitude and longitude arrive as text rather than numbers, so the receiver must parse them
     * itself; heading is an int while speed is a float.
     */
    public void onLocationReport(boolean available, String latitude, String longitude, int heading, float speed, Date fixDate,
            int rssi, boolean clockAccurate);
}
