/*
 * Implements the TST and LEO beacon commands as short text requests sent through transceive or
 * request of the base service, and parses each answer into a message, status or telemetry object.
 * The constellation given at construction is passed to every parsed message so that it reads the
 * matching header. Subclasses such as TritonThoriumService pass their own constellation and
 * override the network and track commands. Several answers arrive as "NAME,values", and the code
 * splits or cuts at the first comma before parsing.
 */
package fr.mellaren.thorium.services.impl;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.message.AlertBody;
import fr.mellaren.thorium.message.DeviceStatus;
import fr.mellaren.thorium.message.FixedPayload;
import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.message.PingResults;
import fr.mellaren.thorium.message.ScheduleEntry;
import fr.mellaren.thorium.message.TextMessage;
import fr.mellaren.thorium.message.TstEventRecord;
import fr.mellaren.thorium.message.UsageCounterMap;
import fr.mellaren.thorium.protocol.AlertMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.DeviceInfo;
import fr.mellaren.thorium.protocol.EventResult;
import fr.mellaren.thorium.protocol.MessageBody;
import fr.mellaren.thorium.protocol.MessageStatus;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.OperationalMode;
import fr.mellaren.thorium.protocol.Payload;
import fr.mellaren.thorium.protocol.ReceivedMessage;
import fr.mellaren.thorium.protocol.Telemetry;
import fr.mellaren.thorium.protocol.Timing;
import fr.mellaren.thorium.protocol.UsageCounters;

import java.util.Date;
import java.util.List;

/**
 * Service for TST and LEO beacons. They use the Iridium network only, and the messages they hand
 * over start with the 17-byte LEO/TST header ("#LLLL;V,IIIIIIII,").
 */
public class TstLeoThoriumService extends AbstractThoriumService {

	/** The constellation whose headers the downloads carry. */
	private final Constellation beacon;

	public TstLeoThoriumService() {
		this(Constellation.LEO_OR_TST);
	}

	/**
	 * Protected so that a subclass can supply another header layout for its downloads.
	 */
	protected TstLeoThoriumService(Constellation beacon) {
		this.beacon = beacon;
	}

	@Override
	MessageBody parseBody(byte[] frame) {
		AlertBody body = new AlertBody(beacon);
		body.setAlertBodyBytes(frame);
		return body;
	}

	@Override
	ReceivedMessage parseMessage(byte[] frame) {
		MailMessage message = new MailMessage(beacon, NetworkType.IRIDIUM);
		message.parseBytes(frame);
		return message;
	}

	@Override
	AlertMessage parseAlert(byte[] frame) {
		TextMessage message = new TextMessage(beacon, NetworkType.IRIDIUM);
		message.setAlertBytes(frame);
		return message;
	}

	@Override
	AlertMessage createAlert(String bodyText) {
		TextMessage message = new TextMessage(beacon, NetworkType.IRIDIUM);
		message.setText(bodyText);
		return message;
	}

	@Override
	public EventResult createSession() throws ThoriumException {
		// Answer: "STATUS," then the status line TstEventRecord reads.
		String answer = transceive("STATUS");
		TstEventRecord record = new TstEventRecord();
		// If the answer holds no comma, indexOf gives -1 and the whole answer is parsed.
		record.parse(answer.substring(answer.indexOf(',') + 1));
		return record;
	}

	@Override
	DeviceInfo getDeviceInfo() throws ThoriumException {
		// The second comma field is read as hex: an answer of "INFO,1F" yields 31.
		return new FixedPayload(Integer.parseInt(transceive("INFO").split(",")[1], 16));
	}

	@Override
	void refresh() throws ThoriumException {
		transceive("REFRESH");
	}

	@Override
	void setNetwork(NetworkType network) throws ThoriumException {
		transceive("NET," + network.getCode());
	}

	@Override
	void connectNetwork(NetworkType network) throws ThoriumException {
		// Connecting only sends the NET command; TritonThoriumService reaches this through its own
		// switchNetwork without the Iridium-only check.
		setNetwork(network);
	}

	@Override
	public boolean switchNetwork(NetworkType networkType) throws ThoriumException {
		// TST and LEO beacons have no cellular modem.
		if (networkType != NetworkType.IRIDIUM) {
			// Any other network is refused without contacting the beacon.
			return false;
		}
		connectNetwork(networkType);
		return true;
	}

	@Override
	public void prepareForSending() throws ThoriumException {
		// Drops answers left over from an earlier exchange.
		if (reader != null) {
			reader.clearBuffer();
		}
	}

	@Override
	void applyMode(OperationalMode mode, boolean replace) throws ThoriumException {
		transceive("MODE," + mode.getCode() + "," + (replace ? 1 : 0));
	}

	@Override
	MessageStatus getMessageStatus() throws ThoriumException {
		return new DeviceStatus(transceive("MSTAT"));
	}

	@Override
	Telemetry readTelemetry(boolean refresh, Constellation constellation) throws ThoriumException {
		// Answer: "PING," then the hex fix and status fields PingResults reads.
		return new PingResults(transceive(refresh ? "PING,1" : "PING"), constellation);
	}

	@Override
	Payload fetchMessage(MessageType type, NetworkType network) throws ThoriumException {
		// The request is built as text and encoded with the platform default charset. The answer
		// frame is parsed by type: ALERT as an AlertBody, FREEFORM as a TextMessage, and every
		// other type as a MailMessage.
		byte[] frame = request(("GET," + type.getCode() + "," + network.getCode()).getBytes());
		if (type == MessageType.ALERT) {
			return parseBody(frame);
		} else if (type == MessageType.FREEFORM) {
			return parseAlert(frame);
		}
		return parseMessage(frame);
	}

	@Override
	List<Telemetry> fetchTelemetry(Date from, Date to, int interval) throws ThoriumException {
		throw new ThoriumException("Not implemented");
	}

	@Override
	List<Telemetry> fetchTelemetry(Date since, int maxCount, Constellation constellation) throws ThoriumException {
		throw new ThoriumException("Not implemented");
	}

	@Override
	protected boolean sendRawBytes(byte[] frame) throws ThoriumException {
		// True only when the whole answer decodes to exactly "OK"; any other answer returns false
		// rather than throwing.
		return "OK".equals(new String(request(frame)));
	}

	@Override
	UsageCounters getUsageCounters() throws ThoriumException {
		String answer = transceive("COUNT");
		// As in createSession, the counter list is whatever follows the first comma.
		return new UsageCounterMap().loadCounters(answer.substring(answer.indexOf(',') + 1));
	}

	/**
	 * The hex seconds are scaled to milliseconds: "SYNC,3C" is 60 seconds, giving Date(60000).
	 */
	@Override
	Date getLastSyncTime() throws ThoriumException {
		// Answer: "SYNC,<seconds since 1970, hex>"
		return new Date(Long.parseLong(transceive("SYNC").split(",")[1], 16) * 1000);
	}

	@Override
	Timing getTiming() throws ThoriumException {
		return new ScheduleEntry(transceive("SCHED"));
	}

	@Override
	public void close() {
		// Closing only disconnects; no command is sent to the beacon first.
		disconnect();
	}
}
