/*
 * Contract for an alert payload that exposes its text and header, each as a string and as bytes.
 */
package fr.mellaren.thorium.protocol;

public interface AlertMessage extends Payload {

    String getText();

    void setText(String text);

    void setTextBytes(byte[] bytes);

    void setAlertText(String text);

    void setAlertBytes(byte[] bytes);

    byte[] getAlertBytes();

    String getHeader();

    byte[] getHeaderBytes();
}
