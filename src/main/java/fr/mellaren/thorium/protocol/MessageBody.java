/*
 * Contract for a payload body that can be set as text or bytes, with alert variants.
 */
package fr.mellaren.thorium.protocol;

public interface MessageBody extends Payload {

    String getBody();

    void setBody(String body);

    void setBodyBytes(byte[] bytes);

    void setAlertBody(String body);

    void setAlertBodyBytes(byte[] bytes);

    byte[] getBodyBytes();
}
