package unnamed;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import my.mivevex.link.AdbStream;

/**
 * The phone's side of the ADB transport the car speaks over the accessory: 24-byte little-endian
 * headers (command, arg0, arg1, data length, data byte sum, command ^ 0xffffffff) and their data.
 * The car's CNXN is answered with the phone's, each OPEN gives a stream, WRTE data goes to its
 * stream and is acknowledged with OKAY, and CLSE closes it. Clearing running ends run.
 */
public final class AdbConnection {
    public static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    private static final int VERSION = 0x01000000, MAX_DATA = 256 * 1024;

    public volatile boolean running = true;
    /** The largest WRTE the car takes, from its CNXN. */
    public volatile int maxData = 4096;

    private final InputStream in;
    private final OutputStream out;
    private final Function1 log;
    private final Function1 onStream;
    private final Function2 onConnected;
    private final Map<Integer, AdbStream> streams = new HashMap<>();
    private int nextId = 1;

    public AdbConnection(InputStream in, OutputStream out, Function1 log, Function1 onStream, Function2 onConnected) {
        // The accessory hands one USB transfer per read and drops what a smaller read leaves, so it
        // is read through a buffer of the largest accessory packet.
        this.in = new BufferedInputStream(in, 16384);
        this.out = out;
        this.log = log;
        this.onStream = onStream;
        this.onConnected = onConnected;
    }

    /** Reads the car's messages until running is cleared; a failed read ends it with the exception. */
    public void run() throws IOException {
        try {
            while (running) {
                ByteBuffer head = ByteBuffer.wrap(Checks.readFully(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
                int command = head.getInt(), arg0 = head.getInt(), arg1 = head.getInt(), length = head.getInt();
                byte[] data = Checks.readFully(in, length);
                AdbStream stream;
                synchronized (streams) {
                    stream = streams.get(arg1);
                }
                switch (command) {
                    case CNXN: {
                        maxData = Math.min(arg1, MAX_DATA);
                        String banner = "device::ro.product.name=" + Build.PRODUCT + ";ro.product.model=" + Build.MODEL + ";ro.product.device=" + Build.DEVICE + ";";
                        byte[] answer = banner.getBytes(StandardCharsets.UTF_8);
                        send(CNXN, VERSION, MAX_DATA, answer, 0, answer.length);
                        onConnected.invoke(text(data), arg1);
                        break;
                    }
                    case OPEN: {
                        AdbStream opened;
                        synchronized (streams) {
                            opened = new AdbStream(this, nextId++, arg0, text(data));
                            streams.put(opened.localId, opened);
                        }
                        send(OKAY, opened.localId, arg0, data, 0, 0);
                        log.invoke("car opened stream " + opened.localId + ": " + opened.destination);
                        onStream.invoke(opened);
                        break;
                    }
                    case OKAY:
                        if (stream != null) stream.ready();
                        break;
                    case WRTE:
                        if (stream != null) {
                            stream.received(data);
                            send(OKAY, arg1, arg0, data, 0, 0);
                        }
                        break;
                    case CLSE:
                        if (stream != null) {
                            remove(stream);
                            stream.end();
                        }
                        break;
                    default:
                        log.invoke("car link: message " + Checks.toHex(command) + " ignored");
                }
            }
        } finally {
            synchronized (streams) {
                for (AdbStream stream : streams.values()) stream.end();
                streams.clear();
            }
        }
    }

    public void send(int command, int arg0, int arg1, byte[] data, int off, int len) throws IOException {
        int sum = 0;
        for (int i = off; i < off + len; i++) sum += data[i] & 0xff;
        ByteBuffer message = ByteBuffer.allocate(24 + len).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(len).putInt(sum).putInt(~command).put(data, off, len);
        synchronized (out) {
            out.write(message.array());
            out.flush();
        }
    }

    public void remove(AdbStream stream) {
        synchronized (streams) {
            streams.remove(stream.localId);
        }
    }

    // Banners and destinations end in a zero byte, which is not part of the text.
    private static String text(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }
}
