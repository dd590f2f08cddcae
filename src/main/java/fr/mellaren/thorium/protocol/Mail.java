package fr.mellaren.thorium.protocol;

/**
 * Mail payload with recipient, sender, subject, body and footer, framed for sending or parsed from
 * bytes or text.
 */
public interface Mail extends Payload {

    String getExtra();

    char getLength();

    void setFlag(char var1);

    void setRecipient(String var1);

    void parseBytes(byte[] var1);

    String getOffset();

    void setSender(String var1);

    String getChecksum();

    void setSubject(String var1);

    String getSequence();

    void setBody(String var1);

    String getPriority();

    void setFooter(String var1);

    String getFooter();

    void parseText(String var1);

    byte[] getFramedBytes();

    byte[] getRawBytes();
}
