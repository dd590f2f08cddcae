/*
 * Manages an RFCOMM Bluetooth link to a remote device and exposes its input and output streams.
 * configure and connectTo both go through establishNewConnection, which fetches the default
 * adapter when none is kept, turns Bluetooth on if needed, checks that the device at the address
 * is bonded, connects a socket in up to ten attempts and then writes one EOT byte. openBluetooth
 * is a separate path that takes a device object and has its own discovery cancelling and retry
 * loop. connect and resetConnection tear the link down by closing the streams and socket and
 * clearing adapter and device, so the next attempt fetches the adapter again. isConnected probes
 * the link by sending an EOT through the session.
 */
package fr.mellaren.thorium.services.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.exception.BluetoothConnectionException;
import com.belvaren.util.TimingUtils;

import fr.mellaren.thorium.services.BeaconConnection;
import fr.mellaren.thorium.services.Closable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothBeaconConnection extends Thread implements BeaconConnection {

    private static final String TAG = BluetoothBeaconConnection.class.getSimpleName();
    private BluetoothAdapter adapter = null;
    public BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in both connection paths.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public Context context;
    /**
     * Set false at the start of each connection attempt and true only once the streams exist and
     * the first EOT has gone out; callers read it directly.
     */
    public boolean connected;
    /**
     * Receives sendEot in openBluetooth and isConnected, while establishNewConnection writes its
     * EOT byte on outputStream itself.
     */
    private Closable session;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;


    /**
     * Only stores the session; no Bluetooth work happens until configure, connectTo or
     * openBluetooth is called.
     */
    public BluetoothBeaconConnection(Closable session) {
        this.session = session;
    }

    /**
     * Only the address is used here. On failure resetConnection drops the socket, device and
     * adapter, so the next call starts again from getDefaultAdapter.
     */
    @Override
    public boolean configure(String name, String address, int channel, int timeout, int bandwidth1, int deviceTof, int transport) {

        boolean result = false;
        if (this.establishNewConnection(address) == true)
            result = true;
        else {
            Logger.info(TAG, "connectToBeacon : No Connection");
            resetConnection();
        }
        return result;
    }

    /**
     * Returns true when establishNewConnection succeeds; otherwise it calls connect(), which
     * closes any open streams and resets the adapter state, and returns false.
     */
    @Override
    public boolean connectTo(String addr) throws IOException, InterruptedException, Exception {
        boolean result = false;
        Logger.info(TAG, "connectToBeacon");
        if (establishNewConnection(addr) == true) {
            result = true;
            Logger.info(TAG, "connectToBeacon : success");
        } else {
            Logger.info(TAG, "connectToBeacon : No Connection");
            connect();
        }
        return result;
    }

    /**
     * Opens an RFCOMM connection to the given device, cancelling any discovery in progress
     * first and retrying on failure.
     *
     * @param context Context
     * @param d       BluetoothDevice
     * @throws BluetoothConnectionException
     */
    public void openBluetooth(Context context, BluetoothDevice d) throws BluetoothConnectionException {
        // A null device fails with code 5 before any field is changed.
        if (d == null) {
            Logger.error(TAG, "Null device in bluetooth connectToBeacon.");
            throw new BluetoothConnectionException(5, "Null BT device passed to openBluetooth.");
        }

        device = d;
        connected = false;
        this.context = context;

        // Always fetches the default adapter again, replacing any adapter kept from an earlier
        // attempt; a missing adapter fails with code 1.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Logger.error(TAG, "Unable to get adapter");
            throw new BluetoothConnectionException(1, "Unable to get adapter");
        }

        // Wait for the discovering to stop.
        int count = 0;
        // Each pass cancels discovery and, if it is still running, sleeps 5 s; the tenth such pass
        // breaks before sleeping, so the wait tops out near 9 × 5 = 45 s, and on timeout or
        // interrupt the code goes on to connect anyway.
        while (adapter.isDiscovering() == true) {
            Logger.debug(TAG, "Discovery in progress.  Cancelling.");
            adapter.cancelDiscovery();
            if (adapter.isDiscovering() == true) {
                count++;
                if (count == 10)
                    break;
                Logger.debug(TAG, "Still discovering.  Waiting and retrying.");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }

        // retries counts attempts from 1 and is compared with the limit only after an IOException.
        int retries = 0;
        while (true) {
            retries++;
            try {

                Logger.debug(TAG, "About to connect, is discovering ?" + adapter.isDiscovering());

                // Discovery is cancelled again right before connecting, since the wait above may
                // have given up while it was still running.
                if (adapter.isDiscovering() == true)
                    adapter.cancelDiscovery();

                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                if (inputStream != null && outputStream != null) {
                    try {
                        // If sending the EOT fails, the socket is closed and code 1 is thrown with
                        // the message of the IOException.
                        session.sendEot();
                    } catch (IOException e) {
                        Logger.errorWithStackTrace(TAG, "Error sending EOT to thorium: ", e);
                        closeSocket();
                        throw new BluetoothConnectionException(1,
                                e.getMessage());
                    }
                } else {
                    Logger.error(TAG, "Bluetooth streams are null.");
                    throw new BluetoothConnectionException(1, "Bluetooth streams not connectToBeacon");
                }
                // Reached only after the EOT went out; the break leaves the retry loop with the
                // socket and both streams kept in fields.
                connected = true;
                break;
            } catch (IOException e) {     // Retry bt connection for a few times ..
                Logger.errorWithStackTrace(TAG, "Bluetooth connection failed.: ", e);
                // The failed socket is closed and cleared so the next attempt creates a fresh one.
                closeSocket();
                // A "service discovery failed" error gets more attempts.
                int maxretries = 3;
                // Messages starting with "service discovery", in any letter case, allow 10
                // attempts and others 3; for example, on the third generic failure retries is 3,
                // so code 2 is thrown with the original message.
                if (e.getMessage() != null
                        && e.getMessage().toLowerCase().startsWith("service discovery"))
                    maxretries = 10;
                if (retries >= maxretries) {
                    throw new BluetoothConnectionException(2, e.getMessage());
                }
                try {
                    // Waits 3 s between attempts; an interrupt here returns normally, with
                    // connected still false and no exception.
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e2) {
                    return;
                }
            }
        }

    }

    /**
     * Opens an RFCOMM socket to the bonded device at the given address and sends an EOT on it.
     *
     * @param adress Bluetooth address of the device
     * @return true when the connection is established
     */
    private boolean establishNewConnection(String adress) {

        // result tracks whether the adapter is usable; connected is the value finally returned.
        boolean result = false;
        int device_exists = 0;
        connected = false;
        Logger.info(TAG, "establishNewConnection " + "Creating new connection");

        // Reuses the adapter kept from an earlier call; it is fetched only when the field is null,
        // as on the first call or after resetConnection.
        BluetoothAdapter mBluetoothStatus = adapter;

        // One time initiation.
        if (mBluetoothStatus == null) {
            try {
                mBluetoothStatus = BluetoothAdapter.getDefaultAdapter();
                adapter = mBluetoothStatus;
                Logger.info(TAG, "establishNewConnection " + "Bluetooth Adapter Set");
                result = true;
            } catch (Exception e) {
                Logger.errorWithStackTrace(TAG, "establishNewConnection Adaptor Error", e);
                result = false;
            }
        }

        // Bluetooth device status.
        if (mBluetoothStatus != null) {
            try {
                int delay = 0;
                // If Bluetooth is off, it asks the adapter to enable itself, then polls isEnabled
                // with up to 2000 sleeps of 1 ms, about 2 s; result becomes true only if the
                // adapter ends up enabled.
                if (!mBluetoothStatus.isEnabled()) {
                    mBluetoothStatus.enable();
                }
                // Wait for at most 2000 checks, 1 ms apart
                while (true) {
                    if (mBluetoothStatus.isEnabled()) {
                        break;
                    }
                    if (delay >= 2000)
                    {
                        break;
                    }
                    delay++;
                    Thread.sleep(1);
                }
                if (mBluetoothStatus.isEnabled()) {
                    result = true;
                }
                Logger.info(TAG, "establishNewConnection Bluetooth Enabled");
            } catch (Exception e) {
                Logger.errorWithStackTrace(TAG, "establishNewConnection Bluetooth enabling Error", e);
            }
        }

        // Without an enabled adapter the method stops here and returns false.
        if (result == false)
            return connected;

        // Bluetooth remote connection.
        try {
            // If getRemoteDevice throws, for example on a malformed address, the catch below logs
            // it and device_exists stays 0, so no socket is opened.
            device = mBluetoothStatus.getRemoteDevice(adress);
            Logger.info(TAG, "establishNewConnection Got Remote device");

            int bondCount = 0;
            // Reads the bond state up to 30 times with no pause, stopping early once the device is
            // bonded or has no bond at all; only BOND_BONDED lets the connection go on.
            do {
                bondCount++;
                Logger.info(TAG, "establishNewConnection Device Bond state:" + device.getBondState());
            } while ((device.getBondState() != BluetoothDevice.BOND_BONDED) && (bondCount < 30) && (device.getBondState() != BluetoothDevice.BOND_NONE));
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Logger.info(TAG, "establishNewConnection Device Exists");
                device_exists = 1;
                device_exists = 1;
            } else {
                Logger.info(TAG, "Failed establishNewConnection device Trying to connect :" + bondCount);
                device_exists = 0;
            }
        } catch (Exception e) {
            Logger.errorWithStackTrace(TAG, "establishNewConnection device identification Error ", e);
        }


        if (device != null && device_exists == 1) {
            try {
                try {
                    // If creation throws, the error is logged and socket keeps its earlier value;
                    // the loop below runs only while socket is non-null.
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } catch (IOException e) {
                    Logger.errorWithStackTrace(TAG, "establishNewConnection socket status ", e);
                }
                int cnt = 0;
                boolean isSocket = false;
                // Up to 10 attempts. An attempt is made only while the adapter is on
                // and enabled, and attempts skipped for that reason still count.
                while (socket != null && isSocket == false && cnt < 10) {
                    try {
                        // Discovery is cancelled before each attempt because an ongoing discovery
                        // slows down an RFCOMM connect.
                        if (mBluetoothStatus.getState() == BluetoothAdapter.STATE_ON
                                && mBluetoothStatus.isEnabled()) {
                            mBluetoothStatus.cancelDiscovery();
                            socket.connect();
                            Logger.info(TAG, "establishNewConnection Bluetooth status " + mBluetoothStatus.isEnabled());
                            isSocket = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        e.getMessage();
                        isSocket = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                        isSocket = false;
                    } finally {
                        // cnt grows in finally, so failed, skipped and successful attempts all
                        // count; after a success cnt is the attempt number, e.g. 1 when the first
                        // connect works.
                        cnt++;
                    }
                }
                if (isSocket == true) {
                    Logger.info(TAG, "establishNewConnection " + "Established socket at " + cnt);
                    // Used the framework known socket to open a stream.
                    Logger.info(TAG, "establishNewConnection " + "Socket stream creation");
                    BluetoothSocket tmp = socket;

                    try {
                        inputStream = tmp.getInputStream();
                        outputStream = tmp.getOutputStream();
                    } catch (IOException e) {
                        Logger.errorWithStackTrace(TAG, "Stream Error", e);
                    }

                    if (inputStream != null && outputStream != null) {
                        try {
                            // Pauses through TimingUtils using the timing_bt_init_key preference
                            // and TIMING_BT_INIT_DELAY before the single EOT byte 0x04 is written.
                            TimingUtils.pauseFromPreference(context, "timing_bt_init_key", AppConstants.TIMING_BT_INIT_DELAY);
                            outputStream.write((char) Integer.parseInt("04", 16)); // EOT
                        } catch (IOException e) {
                            // Fermeture des streams!
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                // With both stream fields nulled, isConnected returns false
                                // without probing.
                                inputStream = null;
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                outputStream = null;
                            }

                            Logger.info(TAG, "establishNewConnection Invalid stream");
                            return connected; // On arrete là
                        }
                        // connected becomes true only when both streams exist and the EOT write
                        // succeeded; every other path returns false.
                        connected = true;

                    }
                } else {
                    Logger.info(TAG, "establishNewConnection " + "Failed socket connect at " + cnt);
                }
            } catch (Exception e) {
                Logger.errorWithStackTrace(TAG, "establishNewConnection Device Error", e);
            }
        }

        return connected;
    }


    /**
     * Tears the link down: closes the input stream, then the output stream, then resetConnection
     * closes the socket and clears device and adapter. If closing the input stream throws, the
     * output stream is not closed, but the reset still runs.
     */
    @Override
    public void connect() {
        try {
            if (inputStream != null)
                inputStream.close();

            if (outputStream != null)
                outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.resetConnection();
    }


    /**
     * Reset of the bluetooth layer
     */
    private void resetConnection() {
        // When adapter is already null nothing is closed, even if a socket is still held.
        if (adapter != null) {
            if (adapter.isEnabled()) {}

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }

            device = null;
            // Clearing adapter makes establishNewConnection fetch the default adapter again on its
            // next call.
            adapter = null;
        }
    }

    /**
     * Closes and forgets only the socket, leaving device, adapter and streams as they are;
     * openBluetooth uses it between retries.
     */
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }




    /**
     * Probes rather than reading the connected flag: with both streams present it waits the
     * timing_bt_status_key delay and sends an EOT through the session, returning true if no
     * IOException occurs. On failure the streams are closed but the fields still hold them, so
     * later calls probe again.
     */
    @Override
    public boolean isConnected() {
        boolean result = false;
        if (inputStream != null && outputStream != null) {
            try {
                TimingUtils.pauseFromPreference(context, "timing_bt_status_key", AppConstants.TIMING_BT_STATUS_DELAY);
                session.sendEot();
                result = true;
            } catch (IOException e) {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Checks only the address format with the static checkBluetoothAddress; it also replaces the
     * kept adapter with the default one as a side effect.
     */
    public boolean isValidAddress(String address) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    /**
     * On API 17 and below it uses the static default adapter; on newer versions it goes through
     * the BluetoothManager system service. It reads and writes no field.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        if (Build.VERSION.SDK_INT <= 17) {
            return BluetoothAdapter.getDefaultAdapter();
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return bluetoothManager.getAdapter();
        }
    }

}
