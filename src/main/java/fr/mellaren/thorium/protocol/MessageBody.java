package fr.mellaren.thorium.protocol;

/**
 * Payload whose body is set from a string or raw bytes, plain or alert.
 */
public interface MessageBody extends Payload {

    String getLength();

    void setBody(String var1);

    void setBodyBytes(byte[] var1);

    void setAlertBody(String var1);

    void setAlertBodyBytes(byte[] var1);

    byte[] getOffset();
}
