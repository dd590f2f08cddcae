package fr.mellaren.thorium.services;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.Vms;

import com.belvaren.cm.exception.BluetoothConnectionException;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.protocol.AlertMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.Mail;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.Payload;
import fr.mellaren.thorium.protocol.ReceivedMessage;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 *  This interface encapsulates the services that are related with
 *  Thorium data transfers
 *
 */
public interface ThoriumService {

	/**
	 * Executes the work given to this service.
	 */
	boolean execute();

	/**
	 * Get the terminal id of the beacon.
	 * 
	 * @return the terminal id
	 * @throws ThoriumException
	 */
	int getThoriumId() throws ThoriumException;

	/**
	 * Get the number of messages waiting on the network for download.
	 * 
	 * @return the number of messages
	 * @throws ThoriumException
	 */
	int getPendingMessageCount() throws ThoriumException;

	/**
	 * Tells if the beacon reports a message waiting on the network for download.
	 */
	boolean isMessageWaiting() throws ThoriumException;

	/**
	 * Asks the beacon to download the waiting messages over the given network.
	 * 
	 * @return true if the download was started
	 * @throws ThoriumException
	 */
	boolean requestDownload(NetworkType network) throws ThoriumException;

	/**
	 * 
	 * @param refresh
	 *            true to fetch the report from the beacon.
	 * @throws ThoriumException
	 */
	void getReport(boolean refresh, Constellation constellation) throws ThoriumException;

	/**
	 * Get a human-readable telemetry report.
	 * 
	 * @return the report text, or null if there is none.
	 * @throws ThoriumException
	 */
	String getReportText(Constellation constellation) throws ThoriumException;

	/**
	 * Gets a list of messages present in the beacon.
	 * 
	 * @return a list of messages waiting in the spooler.
	 * @throws ThoriumException
	 */
	List<Payload> getMessages(MessageType type) throws ThoriumException;

	/**
	 * Asks the beacon to send a message of the given type (an alert) over the given network.
	 * 
	 * @throws ThoriumException
	 */
	void sendMessage(MessageType type, NetworkType network) throws ThoriumException;

	/**
	 * Drops the messages of the given type the beacon holds for the given network, so they are
	 * not read again.
	 * 
	 * @throws ThoriumException
	 */
	void discardMessages(MessageType type, NetworkType network) throws ThoriumException;

	/**
	 * Sends a command to the beacon.
	 * 
	 * @param command
	 * @return the answer of the beacon
	 * @throws ThoriumException
	 */
	String sendCommand(String command) throws ThoriumException;

	/**
	 * Sends an ASCII message to the beacon
	 * 
	 * @param message
	 * @throws ThoriumException
	 */
	boolean sendMessage(Mail message) throws ThoriumException;

	/**
	 * Sends an alert message to the beacon
	 * 
	 * @param message
	 * @throws ThoriumException
	 */
	boolean sendMessage(AlertMessage message) throws ThoriumException;

	/**
	 * Sends a received message back to the beacon; the base implementation writes its framed bytes
	 * through sendRawBytes.
	 */
	boolean sendMessage(ReceivedMessage message) throws ThoriumException;

	/**
	 * Readies the link for a send: answers still queued from the beacon are dropped.
	 */
	void prepareForSending() throws ThoriumException;

	/**
	 * Removes the message the beacon is sending.
	 */
	void deleteSendingMessage() throws ThoriumException;

	/**
	 * Set the Bluetooth address of the beacon.
	 * 
	 * @param address
	 *            the Bluetooth used to connect to the beacon.
	 */
	void setBluetoothAddress(String address);

	/**
	 * Tells if the beacon is ready to send messages.
	 * 
	 * @return true if a remote beacon is reachable.
	 */
	boolean isConnected();

	/**
	 * Tells which Bluetooth address is used to communicate with the beacon.
	 */
	String getBluetoothAddress();

	/**
	 * Gets the Bluetooth device used to communicate with the beacon.
	 * 
	 * @return the Bluetooth device of the beacon.
	 */
	BluetoothDevice getBluetoothDevice();

	/**
	 * This method opens the device connection to the beacon.
	 * <p>
	 * <b>Notes:</b>
	 * <ul>
	 * <li>Be sure to close the connection (see {@link #disconnect()}) once we 
	 * don't need it anymore.</li>
	 * </ul>
	 * 
	 * @param context
	 *            the context
	 * @param bTDevice
	 * @throws BluetoothConnectionException
	 *             if we could not connect to the beacon.
	 */
	void connect(Context context, BluetoothDevice bTDevice) throws BluetoothConnectionException;

	/**
	 * Closes the connection with the beacon.
	 */
	void disconnect();
	/**
	 * Gets the signal quality.
	 * 
	 * @return the signal quality
	 */
	int getSignalQuality();
	
	/**
	 * Asks for a mailbox check and gets its return code.
	 * 
	 * @return the {@link IrdSvcReturnCode}
	 */
	IrdSvcReturnCode getReturnCode() throws ThoriumException;

	/**
	 * Gets the device operating status.
	 * 
	 * @return the {@link IrdSvcOperatingStatus}
	 * @throws ThoriumException
	 */
	IrdSvcOperatingStatus getOperatingStatus() throws ThoriumException;

	/**
	 * Gets the position report of the device; refresh asks for a new fix.
	 * 
	 * @return the {@link Vms}
	 * @throws ThoriumException
	 */
	Vms getVms(Constellation constellation, boolean refresh) throws ThoriumException;

	/**
	 * Turns the repeated position report on or off, at the given interval in minutes, and gets
	 * the return code.
	 * 
	 * @return the {@link IrdSvcReturnCode}
	 * @throws ThoriumException
	 */
	IrdSvcReturnCode getStatusCode(boolean enable, int interval) throws ThoriumException;

	/**
	 * Gets the field message sending state from the messaging status.
	 * 
	 * @return the {@link MessageSendingState}
	 * @throws ThoriumException
	 */
	MessageSendingState getMessageSendingState() throws ThoriumException;

	/**
	 * Change the current network.
	 * 
	 * @param networkType
	 *            {@link NetworkType} the new network to use
	 * @return true if the command was sent to the beacon, false otherwise
	 * @throws ThoriumException
	 */
	boolean switchNetwork(NetworkType networkType) throws ThoriumException;

	/**
	 * Changes the current network to Iridium.
	 * 
	 * @throws ThoriumException
	 */
	void switchToIridium() throws ThoriumException;
	/**
	 * In the base implementation this is true only when a session exists and its pending count is
	 * above zero, so it is false before openSession.
	 */
	boolean hasPendingMessages() throws ThoriumException;

	/**
	 * Checks if there is an active communication session with the beacon
	 * 
	 * @return true if there is an active session, otherwise false
	 */
	boolean isSessionActive();
	/**
	 * Callback to deliver updates of device status.
	 * 
	 * @param status
	 */
	void setLastLocation(Vms status);
	
	/**
	 * Opens the given file for appending, creating parent folders as needed; passing null does
	 * nothing. A file with no parent folder starts no log and raises no error.
	 */
	void startCommLogging(File logFilePath) throws IOException;
	
	/**
	 * Closes the current comm log; calling it again, or with no log open, does nothing.
	 */
	void stopCommLogging();
	
	/**
	 * True whenever no beacon connection object has been created yet.
	 */
	boolean isDisconnected();
}
