/*
 * Holds the decoded state of one comma-separated TST event line. parse splits the line once.
 * parseReceiveFields reads fields 0 to 7, and parseCellularFields reads fields 9 to 15 using the
 * same per-field layouts with no alarm field, while field 8 is never read. equals and hashCode
 * compare only the non-cellular ids, buffer status, status word and download flag, and matches
 * delegates to equals. writeReport echoes the stored raw line.
 */
package fr.mellaren.thorium.message;

import com.obvavik.utils.Logger;
import fr.mellaren.thorium.protocol.EventResult;

import java.io.FileWriter;
import java.io.PrintWriter;

public class TstEventRecord implements EventResult {
	
	private static final String logTag = TstEventRecord.class.getSimpleName();
    
    /**
     * Ids start at 0. A flagged id keeps its previous value when its flag digit is not 1, so a
     * repeated parse can retain ids from an earlier line.
     */
    private int messageId;
    private int cellularMessageId;
    private int mailId;
    private int cellularMailId;
    private int eFormId;
    private int cellularEFormId;
    private int freeTextId;
    private int cellularFreeTextId;
    private int sentMessageId;
    private int cellularSentMessageId;

    private int alarmId;
    private int statusWord;
    private int cellularStatusWord;
    private int bufferStatus;
    private int sendType;
    private int bufferFull;
    private int cellularBufferStatus;
    private int cellularSendType;
    private int cellularBufferFull;

    private String rawMessage;
    
    private boolean downloadPending;
    private boolean cellularDownloadPending;
    
	@Override
	public int getCellularMessageId() {
		return cellularMessageId;
	}
	@Override
    public int getCellularMailId() {
		return cellularMailId;
	}

	@Override
	public int getCellularSentMessageId() {
		return cellularSentMessageId;
	}

	@Override
	public int getCellularStatusWord() {
		return cellularStatusWord;
	}

    /**
     * @return the messageId
     */
    @Override
    public int getMessageId() {
        return messageId;
    }

    /**
     * @return the mailId
     */
    @Override
    public int getMailId() {
        return mailId;
    }

    /**
     * @return the eFormId
     */
    @Override
    public int getEFormId() {
        return eFormId;
    }

    /**
     * @return the freeTextId
     */
    @Override
    public int getFreeTextId() {
        return freeTextId;
    }

    /**
     * @return the sentMessageId
     */
    @Override
    public int getSentMessageId() {
        return sentMessageId;
    }

    /**
     * @return the statusWord
     */
    @Override
    public int getStatusWord() {
        return statusWord;
    }

    private void parseReceiveFields(String fields[]) {
    	
        // The first character is parsed as a decimal digit: "1" sets the flag, any other digit
        // clears it, and a non-digit throws NumberFormatException.
        if ((Integer.parseInt("" + fields[0].charAt(0))) == 1) {
            downloadPending = true;
        } else {
            downloadPending = false;
        }        
        
    	// Seven hex digits follow the flag, so field 0 needs at least 8 characters: "1000002A" →
    	// pending, id 42.
    	messageId = Integer.parseInt(fields[0].substring(1, 8), 16);
    	Logger.debug(logTag, "Message to download : " + messageId);

        // MT Mailbox
        if ((Integer.parseInt("" + fields[1].charAt(0))) == 1) {
        	// Read only when the flag is 1, from five hex digits after the flag: "10001F" → 31.
        	mailId = Integer.parseInt(fields[1].substring(1, 6), 16);
        }        
        Logger.debug(logTag, "Mail ID : " + mailId);
        
        // The remainder is logged before the flag check, so it appears even when no id is read.
        Logger.debug(logTag, fields[2].substring(1));
        // MT E-Forms buffer.
        if ((Integer.parseInt("" + fields[2].charAt(0))) == 1) {
            eFormId = Integer.parseInt(fields[2].substring(1, 6), 16);
        }        
        Logger.debug(logTag, "E-Form ID : " + eFormId);

        // MT free-text buffer.
        if ((Integer.parseInt("" + fields[3].charAt(0))) == 1) {
            freeTextId = Integer.parseInt(fields[3].substring(1, 6), 16);
        }        
        Logger.debug(logTag, "Free-Text ID : " + freeTextId);

        // MO sent message buffer.
        sentMessageId = Integer.parseInt(fields[4].substring(1, 6), 16);        
        
        Logger.debug(logTag, "Sent message ID : " + sentMessageId);
        // Field 4 has the layout status digit, five hex id digits, send type, full flag:
        // "10001A21" → status 1, id 26, type 2, full 1. The sent id here is read without checking
        // any flag.
        bufferStatus = Integer.parseInt(fields[4].substring(0, 1));
        Logger.debug(logTag, "Buffer status : " + bufferStatus);
        
        sendType = Integer.parseInt(fields[4].substring(6, 7), 16);
        Logger.debug(logTag, "SendType " + sendType);
        bufferFull = Integer.parseInt(fields[4].substring(7, 8), 16);
        
        Logger.debug(logTag, "Bufferfull " + bufferFull);
        
        // Alarm buffer.
        if ((Integer.parseInt("" + fields[5].charAt(0))) == 1) {
        	alarmId = Integer.parseInt(fields[5].substring(1, 6), 16);
        }
        
        Logger.debug(logTag, "Alarm ID : " + alarmId);
        // Status word.
        statusWord = Integer.parseInt(fields[6], 16);

        // MT free-text buffer.
        if ((Integer.parseInt("" + fields[7].charAt(0))) == 1) {
            // When field 7's flag is 1, its id replaces the free-text id read from field 3.
            // Otherwise field 3's value stands.
            freeTextId = Integer.parseInt(fields[7].substring(1, 6), 16);
        }
        Logger.debug(logTag, "Free-Text ID : " + freeTextId);
    }
    
    /**
     * Without an alarm field the indexes shift: 13 holds the sent-message layout, 14 the status
     * word and 15 the second free-text buffer. Lines with fewer than 16 fields throw
     * ArrayIndexOutOfBoundsException.
     */
    private void parseCellularFields(String fields[]) {
    	
        if ((Integer.parseInt("" + fields[9].charAt(0))) == 1) {
            cellularDownloadPending = true;
        } else {
            cellularDownloadPending = false;
        }        
        
    	cellularMessageId = Integer.parseInt(fields[9].substring(1, 8), 16);
    	Logger.debug(logTag, "Message to download Cellular: " + cellularMessageId);

        // MT Mailbox
        if ((Integer.parseInt("" + fields[10].charAt(0))) == 1) {
        	cellularMailId = Integer.parseInt(fields[10].substring(1, 6), 16);
        }        
        Logger.debug(logTag, "Mail ID Cellular: " + cellularMailId);
        
        Logger.debug(logTag, fields[11].substring(1));
        // MT E-Forms buffer.
        if ((Integer.parseInt("" + fields[11].charAt(0))) == 1) {
            cellularEFormId = Integer.parseInt(fields[11].substring(1, 6), 16);
        }        
        Logger.debug(logTag, "E-Form ID Cellular: " + cellularEFormId);

        // MT free-text buffer.
        if ((Integer.parseInt("" + fields[12].charAt(0))) == 1) {
            cellularFreeTextId = Integer.parseInt(fields[12].substring(1, 6), 16);
        }        
        Logger.debug(logTag, "Free-Text ID Cellular: " + cellularFreeTextId);

        // MO sent message buffer.
        cellularSentMessageId = Integer.parseInt(fields[13].substring(1, 6), 16);        
        
        Logger.debug(logTag, "Sent message ID Cellular: " + cellularSentMessageId);
        cellularBufferStatus = Integer.parseInt(fields[13].substring(0, 1));
        Logger.debug(logTag, "Buffer status Cellular: " + cellularBufferStatus);
        
        cellularSendType = Integer.parseInt(fields[13].substring(6, 7), 16);
        Logger.debug(logTag, "SendType Cellular " + cellularSendType);
        cellularBufferFull = Integer.parseInt(fields[13].substring(7, 8), 16);
        
        Logger.debug(logTag, "Bufferfull Cellular " + cellularBufferFull);
        
        // Status word.
        cellularStatusWord = Integer.parseInt(fields[14], 16);

        // MT free-text buffer.
        if ((Integer.parseInt("" + fields[15].charAt(0))) == 1) {
            cellularFreeTextId = Integer.parseInt(fields[15].substring(1, 6), 16);
        }
        Logger.debug(logTag, "Free-Text ID Cellular: " + cellularFreeTextId);
    }

	@Override
	public void parse(String rawMessage) {
		
		// Stored first so writeReport can echo the line even if a later field fails to parse.
		this.rawMessage = rawMessage;
		
		String[] fields = rawMessage.split(",");		
		// Receive fields are parsed first, so an exception there leaves every cellular field
		// unchanged.
		parseReceiveFields(fields);
		parseCellularFields(fields);
		
	}
	@Override
	public int getBufferStatus() {
		return bufferStatus;
	}
	@Override
	public int hashCode() {
		// Combines exactly the fields equals compares, and 1231/1237 are the constants
		// Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
		result = prime * result + alarmId;
		result = prime * result + bufferStatus;
		result = prime * result + (downloadPending ? 1231 : 1237);
		result = prime * result + eFormId;
		result = prime * result + freeTextId;
		result = prime * result + mailId;
		result = prime * result + messageId;
		result = prime * result + sentMessageId;
		result = prime * result + statusWord;
		return result;
	}
	/**
	 * Cellular fields, send type, buffer-full and the raw line are ignored, so two records
	 * differing only there are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TstEventRecord other = (TstEventRecord) obj;
		if (alarmId != other.alarmId)
			return false;
		if (bufferStatus != other.bufferStatus)
			return false;
		if (downloadPending != other.downloadPending)
			return false;
		if (eFormId != other.eFormId)
			return false;
		if (freeTextId != other.freeTextId)
			return false;
		if (mailId != other.mailId)
			return false;
		if (messageId != other.messageId)
			return false;
		if (sentMessageId != other.sentMessageId)
			return false;
		if (statusWord != other.statusWord)
			return false;
		return true;
	}
	@Override
	public boolean isDownloadPending() {
		return downloadPending;
	}
	@Override
	public void setDownloadPending(boolean downloadPending) {
		this.downloadPending = downloadPending;
	}
	@Override
	public int getCellularEFormId() {
		return cellularEFormId;
	}
	@Override
	public int getCellularFreeTextId() {
		return cellularFreeTextId;
	}
	@Override
	public int getCellularBufferStatus() {
		return cellularBufferStatus;
	}
	@Override
	public boolean isCellularDownloadPending() {
		return cellularDownloadPending;
	}
	@Override
	public int getSendType() {
		return sendType;
	}
	@Override
	public int getBufferFull() {
		return bufferFull;
	}
	@Override
	public int getCellularSendType() {
		return cellularSendType;
	}
	@Override
	public int getCellularBufferFull() {
		return cellularBufferFull;
	}
	@Override
	public Boolean matches(EventResult eventResult) {
		// equals requires the exact same class, so any other EventResult implementation never
		// matches.
		return equals(eventResult);
	}
	@Override
	public boolean isValid() {
		return false;
	}
	@Override
	public void writeReport(FileWriter fileWriter) {
		// The PrintWriter is neither flushed nor closed here; flushing and closing the FileWriter
		// is left to the caller. A record that was never parsed writes "null" as its line.
		PrintWriter printWriter = new PrintWriter(fileWriter);
		printWriter.write("\nTST Event Results\n");
		printWriter.write("\t" + rawMessage + "\n");
	}
	@Override
	public int getAlarmId() {
		return alarmId;
	}
	@Override
	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
	}
}
