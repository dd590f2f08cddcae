package fr.mellaren.thorium.protocol;

import java.util.Date;

/**
 * Incoming message with mail-style fields, plain getters for each, a settable timestamp and byte
 * parsing.
 */
public interface ReceivedMessage extends Payload {

    String getExtra();

    void setFlag(char var1);

    void setRecipient(String var1);

    String getRecipient();

    void setSender(String var1);

    String getSender();

    void setSubject(String var1);

    String getSubject();

    void setBody(String var1);

    String getBody();

    void setFooter(String var1);

    String getFooter();

    char getFlag();

    void setTimestamp(Date var1);

    void parseBytes(byte[] var1);

    byte[] getFramedBytes();

    byte[] getRawBytes();
}
