/*
 * Holds one result receiver in a static field behind a lazily created singleton, so code that sets
 * the receiver and code that reads it share the same object.
 */
package com.belvaren.map.receiver;

/**
 * Helper class to store a global result receiver.
 *
 */

public class ReceiverHolder {
    private static ResultCallbackReceiver receiver;
    private static ReceiverHolder instance;

    public static ReceiverHolder getInstance() {
        if (instance == null) {
            instance = new ReceiverHolder();
        }
        return instance;
    }

    public void setReceiver(ResultCallbackReceiver receiver) {
        ReceiverHolder.receiver = receiver;
    }
    public ResultCallbackReceiver getReceiver() {
        return ReceiverHolder.receiver;
    }
}
