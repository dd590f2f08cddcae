/*
 * Turns a blocking input stream into one that can time out: run, on its own thread, moves each
 * byte into a queue of at most 3000, and read takes bytes from that queue, waiting up to
 * readTimeout ms. close clears the queue, closes the streams and socket, nulls the fields and
 * interrupts the thread, which makes run stop. The thread must be started before read can return
 * any data.
 */
package fr.mellaren.thorium.services.impl;

import android.bluetooth.BluetoothSocket;

import com.obvavik.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads incoming bytes on a background thread into an internal queue,
 * so that callers can read them with a timeout and flush them when needed.
 */
public class TimedReader extends Thread {
    private static final int QUEUE_CAPACITY = 3000;
    private final static String TAG = "TimedReader";
    /**
     * Milliseconds that read waits for a byte; it is volatile, so setReadTimeout from another
     * thread takes effect on the next read.
     */
    private volatile int readTimeout = 5000;

    private volatile InputStream inputStream;
    private volatile OutputStream outputStream;
    private volatile ArrayBlockingQueue<Integer> buffer;
    private volatile BluetoothSocket socket;

    public TimedReader(InputStream in, OutputStream out, BluetoothSocket socket) {
        inputStream = in;
        outputStream = out;
        buffer = new ArrayBlockingQueue<Integer>(QUEUE_CAPACITY);
        this.socket = socket;
    }

    @Override
    public void run() {
        byte b;

        while (true) {
            try {
                // close() clears the stream before it interrupts this thread: the loop ends there.
                InputStream in = inputStream;
                if (in == null) {
                    break;
                }
                // Each byte is stored sign-extended (-128..127). End of stream (-1) ends the loop.
                int r = in.read();
                if (r == -1) {
                    break;
                }
                b = (byte) r;
                // put blocks while the queue is full, so reading from the stream pauses until
                // callers take bytes.
                buffer.put((int) b);
            } catch (IOException e) {
                // After an IOException the thread sleeps 10 s and tries again, unless it is
                // interrupted during that sleep.
                try {
                    Logger.debug(TAG, "IOException e" + e.toString());
                    sleep(10000);
                } catch (InterruptedException e1) {
                    Logger.debug(TAG, "InterruptedException e1" + e1.toString());
                    break;
                }
            } catch (InterruptedException e) {
                Logger.debug(TAG, "InterruptedException e" + e.toString());
                break;
            }

            if (isInterrupted()) {
                break;
            }
        }
    }

    public int read() throws TimedInputStreamException, InterruptedException {
        // poll gives null on timeout, which becomes TimedInputStreamException; a received byte
        // 0xFF comes back as -1, so callers must mask with 0xFF to get 255.
        Integer b = buffer.poll(readTimeout, TimeUnit.MILLISECONDS);
        if (b == null) {
            throw new TimedInputStreamException();
        }
        return b;
    }

    public void clearBuffer() {
        buffer.clear();
    }

    public void close() {

        // Clearing first drops bytes already queued, so a read after close waits out the timeout
        // and throws.
        clearBuffer();

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        this.interrupt();
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

}
