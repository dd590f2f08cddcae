package fr.mellaren.thorium.protocol;

import java.io.FileWriter;

/**
 * One status or event line read from a beacon (TstEventRecord: the message buffers of the status
 * answer; TstResult: one LEO event). A record type that does not carry a field reports 0 or false
 * for it.
 */
public interface EventResult {

    /**
     * Fills the record from the comma-separated line the beacon answered.
     */
    void parse(String line);

    Boolean matches(EventResult eventResult);

    /**
     * Appends the raw line to a report; the caller flushes and closes the writer.
     */
    void writeReport(FileWriter fileWriter);

    // Status answer: message buffers (iridium side, then cellular side)
    default int getMessageId() { return 0; }
    default int getMailId() { return 0; }
    default int getEFormId() { return 0; }
    default int getFreeTextId() { return 0; }
    default int getSentMessageId() { return 0; }
    default int getBufferStatus() { return 0; }
    default int getSendType() { return 0; }
    default int getBufferFull() { return 0; }
    default int getAlarmId() { return 0; }
    default int getStatusWord() { return 0; }
    default int getCellularMessageId() { return 0; }
    default int getCellularMailId() { return 0; }
    default int getCellularEFormId() { return 0; }
    default int getCellularFreeTextId() { return 0; }
    default int getCellularSentMessageId() { return 0; }
    default int getCellularBufferStatus() { return 0; }
    default int getCellularSendType() { return 0; }
    default int getCellularBufferFull() { return 0; }
    default int getCellularStatusWord() { return 0; }

    // Event answer
    default int getChannel() { return 0; }
    default int getFrequencyA() { return 0; }
    default int getFrequencyB() { return 0; }
    default int getFrequencyC() { return 0; }
    default int getIdentifier() { return 0; }
    default int getSequence() { return 0; }
    default int getType() { return 0; }
    default int getStatusA() { return 0; }
    default int getStatusB() { return 0; }
    default int getValue() { return 0; }
    default int getCellularChannel() { return 0; }
    default int getCellularFrequencyA() { return 0; }
    default int getCellularFrequencyB() { return 0; }
    default int getCellularFrequencyC() { return 0; }
    default int getCellularIdentifier() { return 0; }
    default int getCellularSequence() { return 0; }
    default int getCellularStatusA() { return 0; }
    default int getCellularStatusB() { return 0; }
    default int getCellularType() { return 0; }
    default int getSignalQuality() { return 0; }
    default boolean isValid() { return false; }
    default boolean isDownloadPending() { return false; }
    default boolean isCellularDownloadPending() { return false; }
    default boolean isSuccess() { return false; }
    default boolean hasError() { return false; }
    default boolean isCellularSuccess() { return false; }
    default void setDownloadPending(boolean downloadPending) { }
    default void setAlarmId(int alarmId) { }
    default void setValue(int value) { }
    default void setSuccess(boolean success) { }
}
