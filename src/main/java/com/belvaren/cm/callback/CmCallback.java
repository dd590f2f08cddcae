package com.belvaren.cm.callback;

import android.bluetooth.BluetoothDevice;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.belvaren.cm.command.message.EmailMessage;

import java.util.Date;

/* Callback interface */

public interface CmCallback {
    /**
     * A concrete implementation must define all sixteen methods, including ones it ignores, since
     * none has a default body.
     */
    public void onReady();
    public void onStateChanged (boolean isConnected, int cause);
    public void onMessage(int seqNum, String dateTime);
    public void onErrorCode(int error);
    public void onErrorMessage(String errorMessage);
    public void onModemError(IrdSvcReturnCode errorCode);
    public void onResponse(EmailMessage message);
    public void onFileReceived(long sizeBytes, String filePath);
    public void onDeviceFound(int deviceAddress, int rssi, BluetoothDevice device);
    public void onSignalUpdate(int newRssi, int newLevel);
    public void onDeviceConnected(int newState, BluetoothDevice device);
    public void onStatusChanged2(int status);
    public void onComplete2();
    public void onModemFailure(IrdSvcReturnCode errorString);
    /**
     * fileSize is a long, but byteCount and packetCount are int, so counts above 2,147,483,647
     * can't be passed here.
     */
    public void onTransferProgress(long messageId, long fileSize, int byteCount, int packetCount, String fileName,
            int direction);
    public void onWeatherReport(boolean isRegional, String fileName, String area, int id, float pressure, Date endos,
            int color, boolean enabled);
}
