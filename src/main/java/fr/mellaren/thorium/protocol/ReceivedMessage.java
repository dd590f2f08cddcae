/*
 * Contract for a received message payload with flag, recipient, sender, subject, body and footer
 * accessors, a settable timestamp, byte parsing, and framed or raw byte output.
 */
package fr.mellaren.thorium.protocol;

import java.util.Date;

public interface ReceivedMessage extends Payload {

    String getExtra();

    void setFlag(char flag);

    void setRecipient(String recipient);

    String getRecipient();

    void setSender(String sender);

    String getSender();

    void setSubject(String subject);

    String getSubject();

    void setBody(String body);

    String getBody();

    void setFooter(String footer);

    String getFooter();

    char getFlag();

    void setTimestamp(Date timestamp);

    void parseBytes(byte[] bytes);

    byte[] getFramedBytes();

    byte[] getRawBytes();
}
