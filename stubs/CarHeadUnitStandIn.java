// Stands in for the car's head unit on the other end of the USB accessory: it speaks the host side of
// the ADB transport (24-byte little-endian headers: command, arg0, arg1, data length, data byte sum,
// command ^ 0xffffffff) over a pair of streams, opens the "control", "screen" and "video" streams, sends
// car info, a capture config, a version request, a heartbeat, an unknown command, touches and frame
// requests made from its settings, and reports (prints, and keeps in events/frames) what the phone sends.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CarHeadUnitStandIn {
    public static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    public static final int CONTROL = 1, SCREEN = 2, VIDEO = 3;
    private static final String[] NAMES = {null, "control", "screen", "video"};

    // Settings: what the car sends.
    public String hostBanner = "host::car-standin";
    public String carInfo = "{\"carBrand\":\"Proton\",\"carModel\":\"Saga\",\"HUName\":\"Proton Saga\",\"HUID\":\"0123456789\",\"width\":800,\"height\":480}";
    public int width, height;
    /** 0 asks for frames one by one (type 114); more makes the phone push them. */
    public int fps = 0;
    public int bitrate = 4_000_000;
    /** Touches as {action, x, y} in car pixels; action 1 up, 2 down, 3 move. */
    public List<int[]> touches = new ArrayList<>();
    public int frameRequests = 5;
    public long timeoutMillis = 30_000;

    // Reports: one line per message from the phone, and the frames' bytes.
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());

    private final DataInputStream in;
    private final OutputStream out;
    private final Map<Integer, Integer> phoneIds = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> pending = new HashMap<>();
    private int nextId = 1;

    public CarHeadUnitStandIn(InputStream fromPhone, OutputStream toPhone, int width, int height) {
        this.in = new DataInputStream(fromPhone);
        this.out = toPhone;
        this.width = width;
        this.height = height;
    }

    /** Starts the reader, then the whole script on its own thread ("car-standin"). */
    public Thread start() {
        Thread script = new Thread(() -> {
            try {
                run();
            } catch (Exception e) {
                report("failed: " + e);
            }
        }, "car-standin");
        script.start();
        return script;
    }

    /** The script: connect, open the three streams and send what the settings say, waiting for each answer. */
    public void run() throws IOException, InterruptedException {
        Thread reader = new Thread(this::read, "car-standin-reader");
        reader.setDaemon(true);
        reader.start();
        send(CNXN, 0x01000000, 256 * 1024, (hostBanner + "\0").getBytes(StandardCharsets.UTF_8));
        await("cnxn ", timeoutMillis);
        open(CONTROL);
        control(CONTROL, 65536, new byte[0], 0);
        await("control 65537", timeoutMillis);
        control(CONTROL, 65552, carInfo.getBytes(StandardCharsets.UTF_8), 0);
        await("control 65553", timeoutMillis);
        open(SCREEN);
        captureConfig(1);
        await("screen 17 ", timeoutMillis);
        screen(48, 2, new byte[0]);
        await("screen 49 ", timeoutMillis);
        screen(64, 3, new byte[0]);
        await("screen 65 ", timeoutMillis);
        screen(0x99, 4, new byte[0]);
        await("screen 32514 ", timeoutMillis);
        for (int[] t : touches) touch(t[0], t[1], t[2]);
        open(VIDEO);
        for (int i = 0; i < frameRequests; i++) {
            requestFrame();
            long end = System.currentTimeMillis() + timeoutMillis;
            while (frames.size() <= i && System.currentTimeMillis() < end) Thread.sleep(10);
        }
        report("script done");
    }

    /** Opens stream (CONTROL, SCREEN or VIDEO) under its name and waits for the phone's OKAY. */
    public void open(int stream) throws IOException, InterruptedException {
        send(OPEN, stream, 0, (NAMES[stream] + "\0").getBytes(StandardCharsets.UTF_8));
        await("open " + NAMES[stream], timeoutMillis);
    }

    /** A control packet: type, total length, type ^ total length, flags, body. */
    public void control(int stream, int type, byte[] body, int flags) throws IOException {
        int total = body.length + 16;
        write(stream, ByteBuffer.allocate(total).putInt(type).putInt(total).putInt(type ^ total).putInt(flags).put(body).array());
    }

    /** A screen or video packet: u16 type, u16 body length, i32 id, body. */
    public void screen(int type, int id, byte[] body) throws IOException {
        packet(SCREEN, type, id, body);
    }

    public void packet(int stream, int type, int id, byte[] body) throws IOException {
        write(stream, ByteBuffer.allocate(8 + body.length).putShort((short) type).putShort((short) body.length).putInt(id).put(body).array());
    }

    /** Capture config (16): w, h, fps, encoder, gop, profile, level, bitrate, then ref, slices, orientation, density, padding, extra bytes. */
    public void captureConfig(int id) throws IOException {
        screen(16, id, ByteBuffer.allocate(30).putShort((short) width).putShort((short) height).putInt(fps).putInt(1)
                .putInt(30).putShort((short) 66).putShort((short) 31).putInt(bitrate).put(new byte[]{1, 1, 0, 0, 0, 0}).array());
    }

    /** Touch (32): action, x, y, value, 0 as shorts. */
    public void touch(int action, int x, int y) throws IOException {
        screen(32, 0, ByteBuffer.allocate(10).putShort((short) action).putShort((short) x).putShort((short) y).putShort((short) 0).putShort((short) 0).array());
    }

    /** Frame request (114) on the video stream. */
    public void requestFrame() throws IOException {
        packet(VIDEO, 114, 0, new byte[0]);
    }

    /** Waits until an event starts with prefix; false (and a "timeout" event) when none came in time. */
    public boolean await(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                for (String e : events) if (e.startsWith(prefix)) return true;
            }
            Thread.sleep(10);
        }
        report("timeout waiting for " + prefix);
        return false;
    }

    /** Ends the link from the car's side. */
    public void close() throws IOException {
        out.close();
    }

    public void write(int stream, byte[] data) throws IOException {
        Integer phoneId;
        synchronized (phoneIds) {
            phoneId = phoneIds.get(stream);
        }
        send(WRTE, stream, phoneId == null ? 0 : phoneId, data);
    }

    public void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        byte[] message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0)
                .putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data).array();
        synchronized (out) {
            out.write(message);
            out.flush();
        }
    }

    private void report(String line) {
        System.out.println("[car] " + line);
        events.add(line);
    }

    private void read() {
        try {
            while (true) {
                byte[] head = new byte[24];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt(), phoneId = h.getInt(), stream = h.getInt();
                byte[] data = new byte[h.getInt()];
                in.readFully(data);
                String name = stream > 0 && stream < NAMES.length ? NAMES[stream] : String.valueOf(stream);
                if (command == CNXN) {
                    report("cnxn " + new String(data, StandardCharsets.UTF_8));
                } else if (command == OKAY) {
                    synchronized (phoneIds) {
                        if (phoneIds.put(stream, phoneId) == null) report("open " + name + " as " + phoneId);
                    }
                } else if (command == CLSE) {
                    report("closed " + name);
                } else if (command == WRTE) {
                    send(OKAY, stream, phoneId, new byte[0]);
                    ByteArrayOutputStream buf = pending.computeIfAbsent(stream, k -> new ByteArrayOutputStream());
                    buf.write(data);
                    byte[] all = buf.toByteArray();
                    int used = parse(stream, ByteBuffer.wrap(all));
                    buf.reset();
                    buf.write(all, used, all.length - used);
                }
            }
        } catch (IOException e) {
            report("link closed: " + e);
        }
    }

    // Reports each whole message in b and returns the bytes used.
    private int parse(int stream, ByteBuffer b) {
        while (true) {
            int start = b.position();
            if (stream == CONTROL && b.remaining() >= 16 && b.remaining() >= b.getInt(start + 4)) {
                int type = b.getInt(), total = b.getInt(), check = b.getInt(), flags = b.getInt();
                byte[] body = new byte[total - 16];
                b.get(body);
                report("control " + type + " flags " + flags + (check == (type ^ total) ? "" : " bad check") + ": " + new String(body, StandardCharsets.UTF_8));
            } else if (stream == SCREEN && b.remaining() >= 8 && b.remaining() >= 8 + (b.getShort(start + 2) & 0xffff)) {
                int type = b.getShort() & 0xffff, length = b.getShort() & 0xffff, id = b.getInt();
                byte[] body = new byte[length];
                b.get(body);
                ByteBuffer v = ByteBuffer.wrap(body);
                String text = type == 17 ? (v.getShort(4) & 0xffff) + "x" + (v.getShort(6) & 0xffff)
                        : type == 49 ? v.getInt(0) + " " + v.getInt(4) : hex(body);
                report("screen " + type + " id " + id + ": " + text);
            } else if (stream == VIDEO && b.remaining() >= 4 && b.remaining() >= 4 + b.getInt(start)) {
                byte[] frame = new byte[b.getInt()];
                b.get(frame);
                frames.add(frame);
                report("frame " + frame.length + " bytes" + (frame.length > 0 ? ": " + hex(java.util.Arrays.copyOf(frame, Math.min(8, frame.length))) : ""));
            } else {
                return start;
            }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte x : bytes) s.append(String.format("%02x", x));
        return s.toString();
    }
}
