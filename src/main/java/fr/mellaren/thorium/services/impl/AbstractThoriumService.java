package fr.mellaren.thorium.services.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.Vms;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.exception.BluetoothConnectionException;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.protocol.AlertMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.DeviceInfo;
import fr.mellaren.thorium.protocol.EventResult;
import fr.mellaren.thorium.protocol.Mail;
import fr.mellaren.thorium.protocol.MessageBody;
import fr.mellaren.thorium.protocol.MessageStatus;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.OperationalMode;
import fr.mellaren.thorium.protocol.Payload;
import fr.mellaren.thorium.protocol.PingStats;
import fr.mellaren.thorium.protocol.ReceivedMessage;
import fr.mellaren.thorium.protocol.Telemetry;
import fr.mellaren.thorium.protocol.Timing;
import fr.mellaren.thorium.protocol.UsageCounters;
import fr.mellaren.thorium.services.Closable;
import fr.mellaren.thorium.services.ThoriumService;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 *  This service is intended to encapsulate the communication services provided by a beacon
 *
 */
public abstract class AbstractThoriumService implements Closable, ThoriumService {
	/**
	 * The class Tag for logging.
	 */
	public static final String TAG = AbstractThoriumService.class.getSimpleName();

	/**
	 * CODE_1_ALT and CODE_4_ALT hold the same values as CODE_1 and CODE_4, so comparisons cannot
	 * tell them apart.
	 */
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;
	public static final int CODE_13 = 13;
	public static final int CODE_21 = 21;
	public static final int CODE_0 = 0;
	public static final int CODE_1_ALT = 1;
	public static final int CODE_4_ALT = 4;
	protected enum CommDirection {RECEIVED_FROM_BEACON, SENT_TO_BEACON};

	/**
	 * Static, so it is shared by every instance; connecting any service replaces the stream seen
	 * by all of them.
	 */
	protected static InputStream inputStream;
	protected OutputStream outputStream;
	protected BufferedWriter commLogWriter;	

	/** The connection to the beacon */
	BluetoothBeaconConnection beaconConnection;

	/** The current beacon session */
	EventResult session;

	protected Context context ;

	protected TimedReader reader;

	int bufferSize = 64;

	public int sequenceNumber = 0;

	public int retryCount = 1;

	/** The service status */
	protected Boolean bluetoothReady = false;

	/** Is the local Thorium in use by another client */
	protected Boolean thoriumInUse = false;

	/** The name of the current paired beacon */
	protected String bluetoothAddress = "";


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect(Context applicationContext, BluetoothDevice bTDevice) throws BluetoothConnectionException {
		Logger.info(TAG," connect bluetooth");

		context = applicationContext;

		// Any earlier connection is closed through disconnect() before the field is replaced.
		if (beaconConnection != null) {
			disconnect();
		}
		beaconConnection = new BluetoothBeaconConnection(this);

		beaconConnection.openBluetooth(applicationContext, bTDevice);

		// Logged before reassignment, so this shows the previous stream, which may belong to
		// another instance because the field is static.
		Logger.info(TAG, "Input stream :" + inputStream);
		inputStream = beaconConnection.getInputStream();
		Logger.info(TAG, "Output stream :" + outputStream);
		outputStream = beaconConnection.getOutputStream();
		// Built only after both streams are fetched from the new connection.
		reader = new TimedReader(inputStream,outputStream,beaconConnection.getSocket());

		reader.start();

		// A failed open leaves bluetoothReady as it was; isConnected clears it later.
		if (beaconConnection.isConnected()) {

			bluetoothReady = true;

			Logger.info(TAG, "Success Bluetooth Port Initialized");

		}
		SharedPreferences prefs = applicationContext.getSharedPreferences("shared_preferences",
				AppConstants.SDK_FLAGS);

		// Comm logging runs only when this preference is set; it defaults to off.
		if (prefs.getBoolean("SHARED_PREF_KEY_LOG_THORIUM_ISENABLED", false)) {
			//Create comm log
			File commLogFile = new File(context.getFilesDir(), "Comm.log");
			Logger.debug(TAG,"Logging filepath is" + commLogFile.getAbsolutePath());

			//Truncate if needed
			if (commLogFile.length() > 20000000) {
				try {
					trimLogFile(commLogFile);
				} catch (IOException e) {
					//Delete the file instead
					commLogFile.delete();
				}
			}

			try {
				startCommLogging(commLogFile);
			} catch (IOException e) {
				Logger.errorWithStackTrace(TAG, "Error starting comm logging: ", e);
			}

		}

	}

	/**
	 * Keeps only the second half of the given file.
	 */
	private void trimLogFile(File file) throws IOException {
		FileInputStream fsIn = new FileInputStream(file);
		// For an odd length the extra byte stays in the kept half, e.g. length 21 gives offset 10
		// and rem 11.
		int offset = (int)(file.length() / 2);
		int rem = (int)(file.length() - offset);
		byte[] data = new byte[rem];
		fsIn.skip(offset);
		fsIn.read(data, 0, rem);
		fsIn.close();

		// false truncates the file, so only the kept half remains.
		FileOutputStream fsOut = new FileOutputStream(file, false);
		fsOut.write(data);
		fsOut.close();
	}

	@Override
	public synchronized void startCommLogging(File commLogFile) throws IOException {

		// Start a new log
		if (commLogFile != null) {
			Logger.info(TAG,"Start communication logging"); 
			try {
				commLogFile.getParentFile().mkdirs();
				// Opened in append mode, so earlier entries survive reconnects.
				commLogWriter = new BufferedWriter(new FileWriter(commLogFile, true));
			} catch (NullPointerException e) {
				// Ignore
			}
		}

	}

	@Override
	public synchronized void stopCommLogging() {
		// Close any current commlog
		if (commLogWriter != null) {
			try {
				Logger.info(TAG,"Stop communication logging"); 
				commLogWriter.close();
			} catch (IOException e) {
				Logger.error(TAG,"Error closing comm log file: " + e);
			}
			// Cleared so logComm stops writing and a second stop does nothing.
			commLogWriter = null;
		}
	}

	@Override
	public boolean isDisconnected() {
		boolean disconnected = true;
		if (beaconConnection != null) {
			BluetoothSocket socket = beaconConnection.getSocket();
			if (socket != null && socket.isConnected()) {
				disconnected = false;
			} else if (beaconConnection.getInputStream() == null || beaconConnection.getOutputStream() == null) {
				disconnected = false;
			}
		}
		return disconnected;
	}

	/**
	 * Write a message to the comm log.  Optionally add a direction indicator to denote data that
	 * is sent or received.
	 *
	 * @param message the message to log
	 * @param direction the direction of the message
	 */
	protected void logComm(String message, CommDirection direction) {
		if (commLogWriter != null) {
			// Entries are stamped in UTC. A null direction gives no prefix.
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date();
			String dirStr = "";

			if (direction == CommDirection.RECEIVED_FROM_BEACON) {
				dirStr = "<<< ";
			} 
			else if (direction == CommDirection.SENT_TO_BEACON) {
				dirStr = ">>> ";
			}

			try {
				//Remove the carriage returns
				message = message.replace("\r", "");

				String logMsg = sdf.format(date) + ": " + dirStr + message;
				Logger.debug("COMM_LOG", logMsg);
				commLogWriter.append(logMsg);
				commLogWriter.newLine();
				// Flushed per entry so each line reaches the file at once.
				commLogWriter.flush();
			}
			catch (IOException e) {
				Logger.error(TAG,"Error writing comm log: " + e);
			}
		}
	}

	/**
	 * Calculate a flat 16 bit checksum that is not internet standard based.
	 *
	 * @param data the payload.
	 *
	 * @return the four character checksum.
	 */
	private String computeChecksum(byte[] data)
	{
		// Sum of unsigned byte values, kept as the last four hex digits in upper case. Bytes 0x41,
		// 0x42 give 0x83, shown as "0083"; 0x1ABCD becomes "ABCD"; empty data gives "0000".
		long sum = 0;
		for(int i = 0; i < data.length; i++)
		{
			sum = sum + (data[i] & 0xff);
		}
		//return checksum string for display
		String hexString = "0000" + Long.toHexString(sum);
		return hexString.substring(hexString.length() - 4, hexString.length()).toUpperCase();
	}

	/**
	 * Split the CRC from the message and verify that it is correct.
	 *
	 * @param data the entire message, including payload and checksum.
	 *
	 * @return true if the CRC is correct.
	 */
	protected boolean verifyChecksum(byte[] data)
	{
		// Layout is payload, one separator byte, then four checksum characters. A 10-byte frame
		// uses bytes 0-4 as payload, skips byte 5 and reads bytes 6-9. The separator's value is
		// never checked, and at least one payload byte is required.
		boolean res = false;
		if (data.length > 5) {
			byte[] crcBytes = new byte[4];
			byte[] payloadBytes = new byte[data.length - 5];
			int d = 0;
			for(int i = data.length - 4; i < data.length; i++)
			{
				crcBytes[d] = data[i];
				d++;
			}
			for(int i = 0; i < (data.length - 5); i++)
			{
				payloadBytes[i] = data[i];
			}

			// Compare in ignore case
			res = (new String(crcBytes).toLowerCase().equals(computeChecksum(payloadBytes).toLowerCase()));

			Logger.debug(TAG, "CRC from beacon " + new String(crcBytes));
			Logger.debug(TAG, "CRC from API " + computeChecksum(payloadBytes));
		}
		else {
			Logger.debug(TAG, "Too short: " + data.length + " returning false");
		}

		return res;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isConnected()
	{
		// With no connection object, the previous bluetoothReady value is kept.
		if(beaconConnection != null ) {
			Boolean bsTatus =beaconConnection.isConnected(); 
			Logger.info(TAG,"getThoriumStatus Bluetooth status: " + bsTatus); 
			if (!bsTatus ) {
				bluetoothReady = false;
			} else {
				Logger.info(TAG,"getThoriumStatus Bluetooth address: " + getBluetoothAddress()); 
			}
		}
		Logger.info(TAG,"getThoriumStatus Thorium in use: " + thoriumInUse);
		// Once cleared here, bluetoothReady stays false until connect sets it again.
		if (thoriumInUse) {
			bluetoothReady = false;
		}
		return bluetoothReady;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBluetoothAddress(String uart_A)
	{
		bluetoothAddress = uart_A;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBluetoothAddress()
	{
		return bluetoothAddress;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BluetoothDevice getBluetoothDevice() {	
		// Needs connect to have run first; until then beaconConnection is null.
		return beaconConnection.getDevice();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean sendMessage(ReceivedMessage msg) throws ThoriumException
	{
		return sendRawBytes(msg.getFramedBytes());
	}  

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean sendMessage(Mail message) throws ThoriumException
	{
		return sendRawBytes(message.getFramedBytes());
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean sendMessage(AlertMessage message) throws ThoriumException
	{
		// Alerts go out as header bytes only, while mail and received messages use their framed
		// bytes.
		return sendRawBytes(message.getHeaderBytes());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean execute()
	{
		// Final and always false, so subclasses cannot supply their own work here.
		return false;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void switchToIridium() throws ThoriumException
	{
		connectNetwork(NetworkType.IRIDIUM);
	}  

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setLastLocation(Vms status)
	{
	}    

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IrdSvcReturnCode getStatusCode(boolean refresh, int guidory) throws ThoriumException
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IrdSvcReturnCode getReturnCode() throws ThoriumException
	{
		return null;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public MessageSendingState getMessageSendingState() throws ThoriumException
	{
		// Sending status 1 maps to sent, 2 to failed. Any other value, or no session, yields null.
		MessageSendingState result = null;

		if (session != null) {
			if (session.getBufferStatus() == 1) {
				result = MessageSendingState.MSG_SENDING_STATUS_SENT_OK;
			} else if (session.getBufferStatus() == 2) {	
				result = MessageSendingState.MSG_SENDING_STATUS_FAILED;
			}
		}


		return result;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasPendingMessages() throws ThoriumException
	{
		return ((session != null)&&(session.getSentMessageId() > 0));
	}

	/**
	 * Opens a new session with the beacon.
	 */
	public final void openSession() throws ThoriumException {
		// If createSession throws, the previous session is kept.
		session = createSession();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public  boolean isSessionActive() {
		return (session != null) ? session.isValid() : false;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public int getSignalQuality() {
		// Returns 0 when there is no session.
		return (session != null) ? session.getSignalQuality() : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IrdSvcOperatingStatus getOperatingStatus() throws ThoriumException {

		throw new ThoriumException("Not implemented");

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getReportText(Constellation constellation) throws ThoriumException {
		// Requires readTelemetry to return a PingStats or null; any other Telemetry type makes
		// this cast fail.
		PingStats stats = (PingStats)  readTelemetry(false, constellation);
		return (stats != null) ?stats.toString() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getReport(boolean refresh, Constellation constellation) throws ThoriumException {
		readTelemetry(refresh, constellation);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Payload> getMessages(MessageType type) throws ThoriumException {
		// Returns at most one payload per call, always fetched over Iridium, and only when the
		// session count for that type is positive. Never returns null; with no session, or for
		// other types, the list is empty.
		Payload payload = null;
		if (session != null) {
			if ((type == MessageType.MAIL) && (session.getMailId() > 0)) {
				payload = fetchMessage(MessageType.MAIL,NetworkType.IRIDIUM);
			} else if ((type == MessageType.EFORM) && (session.getEFormId() > 0)) {
				payload = fetchMessage(MessageType.EFORM,NetworkType.IRIDIUM);
			} else if ((type == MessageType.FREEFORM) && (session.getFreeTextId() > 0)) {
				payload = fetchMessage(MessageType.FREEFORM,NetworkType.IRIDIUM);
			} else if ((type == MessageType.ALERT) && (session.getAlarmId() > 0)) {
				payload = fetchMessage(MessageType.ALERT,NetworkType.IRIDIUM);
			}
		}
		List<Payload> list = new ArrayList<Payload>();
		if (payload != null) {
			list.add(payload);
		}
		return list;
	}


	/**
	 * Returns the session read by the last openSession, or null before the first.
	 */
	public EventResult getLastEventResult() {
		return session;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPendingMessageCount() throws ThoriumException {
		// The status answer counts the messages waiting on the network in its first field.
		return (session != null) ? session.getMessageId() : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMessageWaiting() throws ThoriumException {
		return (session != null) && session.isDownloadPending();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getThoriumId() throws ThoriumException {
		// Answer: "ID,<terminal id>"
		return Integer.parseInt(transceive("ID").split(",")[1]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Vms getVms(Constellation constellation, boolean refresh) throws ThoriumException {
		return readTelemetry(refresh, constellation);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean requestDownload(NetworkType network) throws ThoriumException {
		// Answer: "DL,1" when the beacon starts a download, "DL,0" when nothing waits.
		return transceive("DL," + network.getCode()).endsWith(",1");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendMessage(MessageType type, NetworkType network) throws ThoriumException {
		transceive("SEND," + type.getCode() + "," + network.getCode());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void discardMessages(MessageType type, NetworkType network) throws ThoriumException {
		transceive("DEL," + type.getCode() + "," + network.getCode());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteSendingMessage() throws ThoriumException {
		transceive("CLR");
	}

	/**
	 * {@inheritDoc} The answer is returned as the beacon gave it, refusals included.
	 */
	@Override
	public String sendCommand(String command) throws ThoriumException {
		writeFrame(command.getBytes());
		return new String(readFrame());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() {
		stopCommLogging();
		// Closing the reader closes both streams and the socket and ends its thread.
		if (reader != null) {
			reader.close();
			reader = null;
		}
		bluetoothReady = false;
	}

	@Override
	public void sendEot() throws IOException {
		// Called by the connection before the streams are handed to this service.
		OutputStream out = beaconConnection.getOutputStream();
		out.write(0x04);
		out.flush();
	}

	/**
	 * Sends a command and returns its answer. A refusal ("ERR,code") is raised with its code.
	 */
	protected String transceive(String command) throws ThoriumException {
		return new String(request(command.getBytes()));
	}

	/**
	 * Sends a frame and returns the answer payload. A refusal ("ERR,code") is raised with its code.
	 */
	protected byte[] request(byte[] frame) throws ThoriumException {
		writeFrame(frame);
		byte[] answer = readFrame();
		String text = new String(answer);
		if (text.startsWith("ERR")) {
			String[] fields = text.split(",");
			throw new ThoriumException(fields.length > 1 ? Integer.parseInt(fields[1]) : -1,
					"Beacon refused " + new String(frame) + ": " + text);
		}
		return answer;
	}

	/**
	 * Writes a frame: its bytes, a '*' separator, the four-character checksum of the bytes and a
	 * carriage return.
	 */
	protected void writeFrame(byte[] frame) throws ThoriumException {
		if (outputStream == null) {
			throw new ThoriumException("No beacon connection");
		}
		try {
			outputStream.write(frame);
			outputStream.write(("*" + computeChecksum(frame) + "\r").getBytes());
			outputStream.flush();
		} catch (IOException e) {
			throw new ThoriumException("Error writing to the beacon", e);
		}
		logComm(new String(frame), CommDirection.SENT_TO_BEACON);
	}

	/**
	 * Reads one answer up to its carriage return and returns it without separator and checksum.
	 * A message frame ("#", four length digits and ";") is first read for that many bytes, since
	 * its body may hold a carriage return. A frame whose checksum does not verify, too short ones
	 * included, is refused with a ThoriumException.
	 */
	protected byte[] readFrame() throws ThoriumException {
		if (reader == null) {
			throw new ThoriumException("No beacon connection");
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			int b = reader.read();
			if (b == '#') {
				data.write(b);
				for (int i = 0; i < 5; i++) {
					data.write(reader.read());
				}
				int length = Integer.parseInt(new String(data.toByteArray(), 1, 4));
				for (int i = 0; i < length; i++) {
					data.write(reader.read());
				}
				b = reader.read();
			}
			while (b != '\r') {
				data.write(b);
				b = reader.read();
			}
		} catch (TimedInputStreamException e) {
			throw new ThoriumException("No answer from the beacon", e);
		} catch (InterruptedException e) {
			throw new ThoriumException("Interrupted while reading the beacon", e);
		} catch (NumberFormatException e) {
			throw new ThoriumException("Bad frame length from the beacon", e);
		}
		byte[] frame = data.toByteArray();
		logComm(new String(frame), CommDirection.RECEIVED_FROM_BEACON);
		if (!verifyChecksum(frame)) {
			throw new ThoriumException("Bad frame from the beacon: " + new String(frame));
		}
		return Arrays.copyOf(frame, frame.length - 5);
	}

	/**
	 * These are package-private, so concrete services must live in this package.
	 */
	abstract MessageBody parseBody(byte[] frame);
	abstract ReceivedMessage parseMessage(byte[] frame);
	abstract AlertMessage parseAlert(byte[] frame);
	abstract AlertMessage createAlert(String bodyText);
	public abstract EventResult createSession() throws ThoriumException;
	abstract DeviceInfo getDeviceInfo() throws ThoriumException;
	abstract void refresh() throws ThoriumException;
	abstract void setNetwork(NetworkType network) throws ThoriumException;
	public abstract void prepareForSending() throws ThoriumException;
	abstract void applyMode(OperationalMode mode,boolean replace) throws ThoriumException;
	abstract void connectNetwork(NetworkType network) throws ThoriumException;
	abstract MessageStatus getMessageStatus() throws ThoriumException;
	abstract Telemetry readTelemetry(boolean refresh, Constellation constellation) throws ThoriumException;

	abstract Payload fetchMessage(MessageType type,NetworkType network) throws ThoriumException;
	abstract List<Telemetry> fetchTelemetry(Date from, Date to, int interval) throws ThoriumException;
	abstract protected boolean sendRawBytes(byte[] frame) throws ThoriumException;

	abstract UsageCounters getUsageCounters() throws ThoriumException;
	abstract Date getLastSyncTime() throws ThoriumException;
	abstract Timing getTiming() throws ThoriumException;

	abstract List<Telemetry> fetchTelemetry(Date since, int maxCount, Constellation constellation) throws ThoriumException;

}
