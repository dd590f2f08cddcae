/*
 * Forwards each result delivered to this ResultReceiver to whatever listener is currently set, so
 * the listener can be swapped or cleared without replacing the receiver.
 */
package com.belvaren.map.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receiver that passes received results along to the currently registered listener
 *
 */
@SuppressLint("ParcelCreator")
public class ResultCallbackReceiver extends ResultReceiver {

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

    private ResultListener listener;

    public ResultCallbackReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Without a listener, such as after clearListener, the result is not queued or replayed;
        // it only reaches the base handler.
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
        super.onReceiveResult(resultCode, resultData);
    }

    public void clearListener() {
        listener = null;
    }
}
