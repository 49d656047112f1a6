package my.mivevex.link;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.AdbConnection;

/**
 * One stream the car opened over the ADB transport. What the car writes arrives in input; write
 * sends WRTE messages, each after the car's OKAY to the one before.
 */
public final class AdbStream {
    private static final byte[] END = new byte[0];

    public final AdbConnection connection;
    public final int localId, remoteId;
    public final String destination;
    public volatile boolean closed;
    private boolean okay = true;
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

    public final InputStream input = new InputStream() {
        private byte[] chunk = new byte[0];
        private int pos;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (pos >= chunk.length) {
                if (chunk == END) return -1;
                try {
                    chunk = incoming.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                pos = 0;
            }
            int n = Math.min(len, chunk.length - pos);
            System.arraycopy(chunk, pos, b, off, n);
            pos += n;
            return n;
        }
    };

    public AdbStream(AdbConnection connection, int localId, int remoteId, String destination) {
        this.connection = connection;
        this.localId = localId;
        this.remoteId = remoteId;
        this.destination = destination;
    }

    /** Bytes of a WRTE from the car. */
    public void received(byte[] data) {
        if (data.length > 0) incoming.add(data);
    }

    /** The car's OKAY: the next WRTE may go. */
    public synchronized void ready() {
        okay = true;
        notifyAll();
    }

    /** Marks the stream closed and ends input once what arrived before is read. */
    public synchronized void end() {
        closed = true;
        incoming.add(END);
        notifyAll();
    }

    public void write(byte[] data) throws IOException {
        for (int off = 0, n; off < data.length; off += n) {
            n = Math.min(data.length - off, connection.maxData);
            synchronized (this) {
                while (!okay && !closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                if (closed) throw new IOException("stream " + destination + " closed");
                okay = false;
            }
            connection.send(AdbConnection.WRTE, localId, remoteId, data, off, n);
        }
    }

    /** Closes the stream from this side with a CLSE. */
    public void close() throws IOException {
        if (!closed) {
            end();
            connection.remove(this);
            connection.send(AdbConnection.CLSE, localId, remoteId, END, 0, 0);
        }
    }
}
