/*
 * Keeps a TCP connection to a shunt at a host and port and exchanges JSON messages framed as a
 * decimal byte count, a newline, then the body. start connects on an AsyncTask background thread,
 * then launches a writing thread that drains the shared send queue and a reading thread that
 * parses frames and hands each message to the registered consumers. The worker threads change
 * status and deliver messages by posting runnables to the scheduler, so status observers and
 * consumers run on the scheduler's thread. stop sets flags and interrupts both threads, and a read
 * failure also closes the socket and stops the writer.
 */
package com.torrotia.core;

import android.os.AsyncTask;

import com.torrotia.Ln;
import com.torrotia.util.HandlerScheduler;
import com.torrotia.util.Mutable;
import com.torrotia.util.Scheduler;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection opened to the BBMDS shunt or the groups shunt
 */
public class ShuntBroker implements Broker {

    /**
     * Starts DISCONNECTED and is set to CONNECTING directly in start; every other change goes
     * through a runnable posted to mScheduler.
     */
    private final Mutable<BrokerStatus> mStatus;

    private final String mHost;
    private final int mPort;
    /**
     * Both thread references are assigned on the AsyncTask thread but read by stop on the caller's
     * thread and by the reading thread, hence volatile.
     */
    private volatile ReadingThread mReadingThread;
    private volatile WritingThread mWritingThread;
    /**
     * Checked after the threads are launched, so a stop that arrives while connect is still
     * blocking also stops the threads created afterwards.
     */
    private volatile boolean mStopped;
    private final ProtocolListenerList mConsumers = new ProtocolListenerList();
    /**
     * Unbounded outgoing queue that outlives a connection: messages sent while disconnected wait
     * here and are written in order by the next writing thread.
     */
    private final BlockingQueue<ProtocolMessage> inputQueue;
    private final Scheduler mScheduler;

    public ShuntBroker(String host, int port, Scheduler scheduler) {
        this.mStatus = new Mutable<BrokerStatus>(BrokerStatus.DISCONNECTED);
        this.inputQueue = new LinkedBlockingQueue<ProtocolMessage>();
        Preconditions.checkNotNull(host);
        this.mHost = host;
        this.mPort = port;
        this.mScheduler = scheduler;
    }

    public ShuntBroker(String host, int port) {
        this(host, port, HandlerScheduler.createDefault());
    }

    @Override
    public void addMessageConsumer(ProtocolMessageConsumer consumer) {
        mConsumers.addMessageConsumer(consumer);
    }

    @Override
    public void send(ProtocolMessage msg) {
        // An unbounded LinkedBlockingQueue accepts every element, so this never blocks the caller.
        this.inputQueue.add(msg);
    }

    @Override
    public BrokerStatus getStatus() {
        return mStatus.get();
    }

    public void start() {
        this.mStopped = false;
        this.mStatus.set(BrokerStatus.CONNECTING);
        // Socket.connect blocks, so connecting and thread creation happen off the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(mHost, mPort));
                    mWritingThread = new WritingThread(s);
                    mReadingThread = new ReadingThread(s);
                    mReadingThread.start();
                    mWritingThread.start();
                    if (mStopped) {
                        stop();
                    }
                } catch (IOException e) {
                    Ln.e(e);
                    // A failed connect only returns the status to DISCONNECTED; nothing here
                    // retries.
                    mScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            mStatus.set(BrokerStatus.DISCONNECTED);
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    public void stop() {
        this.mStopped = true;
        if (this.mReadingThread != null) {
            this.mReadingThread.stop = true;
            this.mReadingThread.interrupt();
        }
        if (this.mWritingThread != null) {
            this.mWritingThread.stop = true;
            this.mWritingThread.interrupt();
        }
    }

    @Override
    public void removeMessageConsumer(ProtocolMessageConsumer consumer) {
        mConsumers.removeMessageConsumer(consumer);
    }

    private class WritingThread extends Thread {
        private final Socket mSocket;
        volatile boolean stop = false;

        public WritingThread(Socket socket) {
            super("ShuntProtocolConnection WritingThread");
            this.mSocket = socket;
        }

        @Override
        public void run() {
            try {
                OutputStream os = mSocket.getOutputStream();
                // CONNECTED is reported once the writer has the output stream, not when connect
                // returns.
                mScheduler.post(new Runnable() {
                    @Override
                    public void run() {
                        mStatus.set(BrokerStatus.CONNECTED);
                    }
                });
                while (!stop) {
                    try {
                        // take blocks until a message is queued; the interrupt from stop wakes it
                        // with InterruptedException, which ends the loop.
                        JSONObject toPost = inputQueue.take().getJSON();
                        os.write(encodeJson(toPost));
                        os.flush();
                        yield();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                os.close();
            } catch (IOException e) {
                Ln.e(e);
            }
            // Posted both after a normal exit and after an IOException from writing, so the writer
            // ending always ends in DISCONNECTED.
            mScheduler.post(new Runnable() {
                @Override
                public void run() {
                    mStatus.set(BrokerStatus.DISCONNECTED);
                }
            });
        }

        private byte[] encodeJson(JSONObject data) {
            String str = data.toString();
            // Throws IllegalArgumentException if the serialized text has a newline;
            // JSONObject.toString escapes newlines inside string values.
            Preconditions.checkArgument(str.indexOf("\n") == -1);
            byte[] enc = str.getBytes();
            // Example: {"a":1} is 7 bytes, so the frame is "7\n" followed by those 7 bytes.
            byte[] prefix = (Integer.toString(enc.length) + "\n").getBytes();
            byte[] result = new byte[prefix.length + enc.length];
            System.arraycopy(prefix, 0, result, 0, prefix.length);
            System.arraycopy(enc, 0, result, prefix.length, enc.length);
            return result;
        }
    }

    private class ReadingThread extends Thread {
        private final Socket mSocket;
        volatile boolean stop = false;

        public ReadingThread(Socket socket) {
            super("ShuntProtocolConnection ReadingThread");
            this.mSocket = socket;
        }

        /**
         * Reads one frame: digits up to a newline give the body length, then exactly that many
         * bytes are read and decoded as UTF-8.
         */
        private String readMessage(InputStream is) throws IOException {
            // Parse size prefix
            StringBuilder sizeStr = new StringBuilder(5);
            int size = 0;
            while (size == 0) {
                int c = is.read();
                if (c == -1) {
                    throw new IOException(); // Signals a broken socket
                }
                if ((char) c == '\n') {
                    // Non-digit text makes Integer.valueOf throw NumberFormatException, which run
                    // logs before reading the next frame.
                    size = Integer.valueOf(sizeStr.toString());
                } else {
                    // Caps the prefix at 20 characters so a stream without newlines cannot grow
                    // the builder without bound.
                    if (sizeStr.length() >= 20) {
                        throw new IOException("Size prefix too long: " + sizeStr.toString());
                    }
                    sizeStr.append((char) c);
                }
            }
            if (size < 0) {
                throw new IOException("Invalid size prefix: " + sizeStr.toString());
            }
            // Then read in a buffer, growing it only as data actually arrives
            Ln.d("Expecting %d (%s) bytes...", size, sizeStr.toString());
            // Example: a 20000-byte body is read in pieces of at most 8192, 8192 and 3616 bytes.
            int chunkSize = Math.min(size, 8192);
            ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int bytesRead = 0;
            while (bytesRead < size) {
                int nextRead = is.read(chunk, 0, Math.min(chunk.length, size - bytesRead));
                // The stream ending inside a body is treated like a broken socket.
                if (nextRead <= 0) {
                    throw new IOException();
                }
                data.write(chunk, 0, nextRead);
                bytesRead += nextRead;
            }
            return new String(data.toByteArray(), "UTF-8");
        }

        @Override
        public void run() {
            try {
                BufferedInputStream is = new BufferedInputStream(mSocket.getInputStream());
                while (!stop) {
                    try {
                        String msg = readMessage(is);
                        final JSONObject data = new JSONObject(msg);
                        // The JSON text is parsed on the reading thread; building the
                        // ProtocolMessage and calling the consumers happen on the scheduler's
                        // thread.
                        mScheduler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ProtocolMessage m = new ProtocolMessage(data);
                                    mConsumers.onMessage(m);
                                } catch (JSONException e) {
                                    Ln.e(e);
                                }
                            }
                        });
                    } catch (JSONException ex) {
                        // The whole frame has already been consumed, so a malformed body is
                        // skipped without losing track of the next frame.
                        Ln.w(ex);
                    } catch (NumberFormatException ex) {
                        Ln.w(ex);
                    }
                }
                is.close();
            } catch (IOException e) {
                // Any IOException, including end of stream or a bad prefix, closes the socket,
                // stops the writer and reports DISCONNECTED.
                Ln.e(e);
                try {
                    mSocket.close();
                } catch (IOException ignored) {
                }
                WritingThread writer = mWritingThread;
                if (writer != null) {
                    writer.stop = true;
                    writer.interrupt();
                }
                // Broadcast disconnect
                mScheduler.post(new Runnable() {
                    @Override
                    public void run() {
                        mStatus.set(BrokerStatus.DISCONNECTED);
                    }
                });
            }
        }
    }
}
