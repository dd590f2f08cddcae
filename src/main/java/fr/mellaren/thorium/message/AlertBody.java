/*
 * Holds an alert's text both as a string and as bytes. setBody and setBodyBytes convert between
 * the two with the ASCII charset. setAlertBody and setAlertBodyBytes first drop a fixed-width
 * header, whose width the constructor picks from the constellation.
 */
package fr.mellaren.thorium.message;

import com.obvavik.utils.Logger;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.MessageBody;

import java.io.UnsupportedEncodingException;

public class AlertBody extends BaseMessage implements MessageBody {
    private static final String TAG = AlertBody.class.getSimpleName();
    protected String body;
    protected byte[] bodyBytes;

    /**
     * Number of leading characters or bytes that the setAlert methods treat as header and skip; it
     * is fixed at construction.
     */
    private int alertOffset;

    public AlertBody(Constellation constellation) {
        super(constellation, null);
        this.version = 4;
        // TRITON headers are two longer, 19 instead of 17.
        if (constellation == Constellation.TRITON) {
            alertOffset = 19;
        } else {
            alertOffset = 17;
        }
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public void setBody(String message) {
        this.body = message;
        // If the charset lookup fails, the error is logged and bodyBytes keeps its previous value.
        try {
            this.bodyBytes = message.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithStackTrace(TAG, "Error setting body bytes from string.  Bad character set", e);
        }
    }

    @Override
    public byte[] getBodyBytes() {
        return this.bodyBytes;
    }

    @Override
    public void setBodyBytes(byte[] message) {
        this.bodyBytes = message;
        try {
            this.body = new String(message, "ASCII");
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithStackTrace(TAG, "Error setting body string from bytes.  Bad character set", e);
        }
    }

    /**
     * Only body changes here; bodyBytes keeps whatever was set before. Input of alertOffset
     * characters or fewer leaves body unchanged.
     */
    @Override
    public void setAlertBody(String msgToAlert){
        // skip the header in front of the body
        if(msgToAlert.length() > alertOffset )
            body = msgToAlert.substring(alertOffset, msgToAlert.length());

        Logger.debug( TAG, "msgToAlert " + body );
    }

    @Override
    public void setAlertBodyBytes(byte[] msgBytes){
        // Decoded with the platform default charset, unlike the ASCII charset used by
        // setBodyBytes.
        String msgToAlert = new String( msgBytes) ;

        Logger.debug( TAG, "msgToAlert before body " + msgToAlert );
        // skip the header in front of the body
        if(msgToAlert.length() > alertOffset )
            body = msgToAlert.substring(alertOffset, msgToAlert.length());

        Logger.debug( TAG, "msgToAlert after body " + body );

        // copy the bytes after the header
        int index = alertOffset;
        int bodyIndex = 0;

        // Sized to the bytes past the header and clamped at zero, so input shorter than the header
        // gives an empty array; e.g. 25 bytes with offset 17 give 8.
        byte[] bb = new byte[ Math.max(0, msgBytes.length-alertOffset) ];
        while( index < msgBytes.length )
            bb[bodyIndex++] = msgBytes[index++];

        bodyBytes = bb;

        Logger.debug( TAG, "msgToAlert bodyBytes" + bodyBytes.toString() );

    }
}
