/*
 * Contract for a mail payload with flag, recipient, sender, subject, body and footer accessors,
 * parsing from text or bytes, and output as framed or raw bytes.
 */
package fr.mellaren.thorium.protocol;

public interface Mail extends Payload {

    String getExtra();

    char getFlag();

    void setFlag(char flag);

    void setRecipient(String recipient);

    void parseBytes(byte[] bytes);

    String getRecipient();

    void setSender(String sender);

    String getSender();

    void setSubject(String subject);

    String getSubject();

    void setBody(String body);

    String getBody();

    void setFooter(String footer);

    String getFooter();

    void parseText(String text);

    byte[] getFramedBytes();

    byte[] getRawBytes();
}
