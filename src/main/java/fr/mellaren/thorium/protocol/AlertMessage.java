package fr.mellaren.thorium.protocol;

/**
 * Alert payload exposing its text, its header and the raw alert bytes.
 */
public interface AlertMessage extends Payload {

    String getText();

    void setText(String var1);

    void setTextBytes(byte[] var1);

    void setAlertText(String var1);

    void setAlertBytes(byte[] var1);

    byte[] getAlertBytes();

    String getHeader();

    byte[] getHeaderBytes();
}
