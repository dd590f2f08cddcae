// Stand-in for a Thorium satellite beacon (a TST, LEO or Triton device): plays the beacon's end of the serial link.
package fr.mellaren.thorium.standin;

import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the frames a service writes (text or "#LLLL;..." message frame, then '*', a four-digit hex
 * checksum of the bytes and '\r'; EOT bytes are skipped) and answers in the same form:
 * ID, STATUS (the message buffers TstEventRecord reads), PING (fix and device status PingResults
 * reads), DL (moves the messages waiting on the network into the beacon's buffers), GET (hands
 * over one buffered message with its "#LLLL;V,[N,]IIIIIIII," header), DEL (drops the buffered
 * messages of a type), SEND, NET, CLR, DTEPingAB (a diagnostics report of its fix, buffers and device
 * status), a security code (digits: the right one is accepted with "OK" and the beacon stops, a
 * wrong one is refused with "ERR,5"), and message frames, which it keeps and reports as sent. A bad
 * checksum is answered "ERR,9", an unknown command "ERR,0". Messages reach the network queue
 * through queueMessage.
 */
public class StandInBeacon implements Runnable {

    private final Constellation type;
    private final int terminalId;
    private int latitude;
    private int longitude;
    private int network = 0;
    private String securityCode;
    private boolean stopped;

    private final List<byte[]> waiting = new LinkedList<byte[]>();
    private final List<byte[]>[] buffers;
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private int nextId = 1;
    private int sentId;
    private int sendStatus;

    private InputStream in;
    private OutputStream out;
    private Thread thread;

    @SuppressWarnings("unchecked")
    public StandInBeacon(Constellation type, int terminalId) {
        this.type = type;
        this.terminalId = terminalId;
        buffers = new List[MessageType.values().length + 1];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new LinkedList<byte[]>();
        }
    }

    /** Starts answering: in carries what the service writes, out what it reads. */
    public void start(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        thread = new Thread(this, "StandInBeacon");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        thread.interrupt();
        try {
            in.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Position reported by PING, in the raw units of the fix fields. */
    public synchronized void setPosition(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The code that stops the beacon when a frame holds it. */
    public synchronized void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    /** True once the right security code has stopped the beacon. */
    public synchronized boolean isStopped() {
        return stopped;
    }

    /** A message for the vessel, waiting on the network until the service asks for a download. */
    public synchronized void queueMessage(MessageType messageType, byte[] payload) {
        byte[] entry = new byte[payload.length + 2];
        entry[0] = (byte) messageType.getCode();
        entry[1] = (byte) nextId++;
        System.arraycopy(payload, 0, entry, 2, payload.length);
        waiting.add(entry);
    }

    /** Message frames received from the service, without separator and checksum. */
    public List<byte[]> getReceivedFrames() {
        return received;
    }

    /** Commands received from the service, in order. */
    public List<String> getCommands() {
        return commands;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] frame = readFrame();
                byte[] answer;
                if (frame.length < 6 || !checksum(frame, frame.length - 5).equals(new String(frame, frame.length - 4, 4))) {
                    answer = "ERR,9".getBytes();
                } else {
                    byte[] body = new byte[frame.length - 5];
                    System.arraycopy(frame, 0, body, 0, body.length);
                    try {
                        answer = answer(body);
                    } catch (RuntimeException e) {
                        answer = "ERR,0".getBytes();
                    }
                }
                out.write(answer);
                out.write(("*" + checksum(answer, answer.length) + "\r").getBytes());
                out.flush();
                if (isStopped()) {
                    in.close();
                    return;
                }
            }
        } catch (IOException e) {
            // link closed
        }
    }

    private byte[] readFrame() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int b = next();
        while (b == 0x04 || b == '\n') {
            b = next();
        }
        if (b == '#') {
            data.write(b);
            for (int i = 0; i < 5; i++) {
                data.write(next());
            }
            int length = Integer.parseInt(new String(data.toByteArray(), 1, 4));
            for (int i = 0; i < length; i++) {
                data.write(next());
            }
            b = next();
        }
        while (b != '\r') {
            data.write(b);
            b = next();
        }
        return data.toByteArray();
    }

    private int next() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("closed");
        }
        return b;
    }

    private synchronized byte[] answer(byte[] body) {
        if (body[0] == '#') {
            received.add(body);
            sentId = nextId++;
            sendStatus = 1;
            return "OK".getBytes();
        }
        String command = new String(body);
        commands.add(command);
        String[] f = command.split(",");
        if (f[0].equals("ID")) {
            return ("ID," + terminalId).getBytes();
        } else if (f[0].equals("STATUS")) {
            return ("STATUS," + status()).getBytes();
        } else if (f[0].equals("PING")) {
            return ("PING," + ping()).getBytes();
        } else if (f[0].equals("DL")) {
            if (!reaches(Integer.parseInt(f[1]))) {
                return "ERR,3".getBytes();
            }
            boolean started = !waiting.isEmpty();
            for (byte[] entry : waiting) {
                buffers[entry[0]].add(entry);
            }
            waiting.clear();
            return (started ? "DL,1" : "DL,0").getBytes();
        } else if (f[0].equals("GET")) {
            List<byte[]> buffer = buffers[Integer.parseInt(f[1])];
            return buffer.isEmpty() ? "ERR,1".getBytes() : download(buffer.remove(0));
        } else if (f[0].equals("NET")) {
            if (!reaches(Integer.parseInt(f[1]))) {
                return "ERR,3".getBytes();
            }
            network = Integer.parseInt(f[1]);
            return "OK".getBytes();
        } else if (f[0].equals("DEL")) {
            buffers[Integer.parseInt(f[1])].clear();
            return "OK".getBytes();
        } else if (f[0].equals("SEND")) {
            return "OK".getBytes();
        } else if (f[0].equals("CLR")) {
            sentId = 0;
            sendStatus = 0;
            return "OK".getBytes();
        } else if (f[0].equals("DTEPingAB")) {
            return ("\nDTEPingAB Results\n\tID," + terminalId + "\n\tPING," + ping() + "\n\tSTATUS," + status() + "\n").getBytes();
        } else if (command.matches("\\d+")) {
            stopped = command.equals(securityCode);
            return (stopped ? "OK" : "ERR,5").getBytes();
        }
        return "ERR,0".getBytes();
    }

    /** Only a Triton beacon has a cellular modem. */
    private boolean reaches(int networkCode) {
        return networkCode == NetworkType.IRIDIUM.getCode() || type == Constellation.TRITON;
    }

    /** "#LLLL;V,[N,]IIIIIIII," then the payload; V is the message type code, LLLL counts from V. */
    private byte[] download(byte[] entry) {
        String head = entry[0] + "," + (type == Constellation.TRITON ? network + "," : "")
                + String.format("%08X", entry[1] & 0xff) + ",";
        byte[] frame = new byte[6 + head.length() + entry.length - 2];
        byte[] prefix = String.format("#%04d;%s", head.length() + entry.length - 2, head).getBytes();
        System.arraycopy(prefix, 0, frame, 0, prefix.length);
        System.arraycopy(entry, 2, frame, prefix.length, entry.length - 2);
        return frame;
    }

    /** Message buffers: waiting count, mail, e-form, free-form, sent message, alert, status word. */
    private String status() {
        StringBuilder s = new StringBuilder();
        s.append(String.format("%d%07X", waiting.isEmpty() ? 0 : 1, waiting.size()));
        s.append(',').append(slot(MessageType.MAIL));
        s.append(',').append(slot(MessageType.EFORM));
        s.append(',').append(slot(MessageType.FREEFORM));
        s.append(',').append(String.format("%d%05X00", sendStatus, sentId));
        s.append(',').append(slot(MessageType.ALERT));
        s.append(",0000,000000,0");
        // cellular side: this stand-in keeps one set of buffers
        s.append(",00000000,000000,000000,000000,00000000,0000,000000");
        return s.toString();
    }

    private String slot(MessageType messageType) {
        List<byte[]> buffer = buffers[messageType.getCode()];
        return buffer.isEmpty() ? "000000" : String.format("1%05X", buffer.get(0)[1] & 0xff);
    }

    /**
     * Fix fields then device status fields, hex; LEO counts years from 2010 and whole seconds, and
     * has no device id field. Field 7 is the
     * latitude: PingReport keeps it where ThoriumFix keeps its N/S value (read by getSourceAddress).
     */
    private String ping() {
        Calendar now = Calendar.getInstance();
        StringBuilder s = new StringBuilder();
        boolean leo = type == Constellation.LEO;
        s.append(Integer.toHexString(now.get(Calendar.YEAR) - (leo ? 2010 : 2007)));
        int[] fix = {now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND) / (leo ? 1 : 5), latitude, longitude, 0, 0};
        for (int v : fix) {
            // A southern or western position is a minus sign and hex digits.
            s.append(',').append(v < 0 ? "-" + Integer.toHexString(-v) : Integer.toHexString(v));
        }
        if (type != Constellation.LEO) {
            s.append(',').append(Integer.toHexString(terminalId));
        }
        // flags, battery hours, reference zone, GPS status, satellites, Iridium status, signal
        // quality, aux, battery voltage, min/max external power, power-offs, raw status A/B/C
        int[] device = {0, 0, 0, 0, 8, 1, 3, 0, 12, 12, 13, 0, 0, 0, 0};
        for (int v : device) {
            s.append(',').append(Integer.toHexString(v));
        }
        return s.toString();
    }

    private static String checksum(byte[] data, int length) {
        long sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xff;
        }
        String hex = "0000" + Long.toHexString(sum).toUpperCase();
        return hex.substring(hex.length() - 4);
    }
}
