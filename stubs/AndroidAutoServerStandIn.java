// Stands in for Android Auto's head unit server on the phone (loopback TCP port 5277): it speaks the phone
// side of what unnamed.AndroidAutoSession expects - version reply, TLS as server with its own self-signed
// certificate made at run time, service discovery, channel opens, sensor requests, media setup and start,
// codec config and H.264 frames made from its input (an H.264 stream in Annex B form), audio, ping, focus,
// microphone open/close, shutdown - and reports (prints, and keeps in events) what the head unit sends back.
package stubs;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.net.ssl.*;

public final class AndroidAutoServerStandIn {
    /** What the head unit sent back, one line each. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public volatile int micPackets;
    private final int requestedPort;
    private final byte[] input;
    private ServerSocket server;
    private volatile Socket socket;
    private volatile SSLEngine engine;
    private volatile DataOutputStream out;
    private volatile boolean running;

    /**
     * input is an H.264 stream in Annex B form: split at its start codes, its SPS and PPS go as the
     * codec config and every other NAL unit as a frame. port 0 picks a free port.
     */
    public AndroidAutoServerStandIn(int port, byte[] input) {
        this.requestedPort = port;
        this.input = input;
    }

    public synchronized int start() throws IOException {
        server = new ServerSocket(requestedPort, 1, InetAddress.getLoopbackAddress());
        running = true;
        Thread t = new Thread(this::acceptLoop, "aa-standin");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        try { server.close(); } catch (IOException ignored) { }
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }

    // Requests the tests (or the runner) can send once the session runs.
    public void shutdown() throws IOException { send(0, 15, pb(1, 1)); }
    public void ping() throws IOException { send(0, 11, pb(1, System.nanoTime() / 1000)); }
    public void requestFocus(int request) throws IOException { send(0, 18, pb(1, request)); }
    public void mic(boolean open) throws IOException { send(7, 32773, pb(1, open ? 1 : 0)); }

    /** Waits until an event containing text was reported. */
    public boolean await(String text, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (events) { for (String e : events) if (e.contains(text)) return true; }
        }
        return false;
    }

    private void report(String line) {
        events.add(line);
        System.out.println("[aa-standin] " + line);
    }

    private void acceptLoop() {
        while (running) {
            try (Socket s = server.accept()) {
                socket = s;
                engine = null;
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                serve(new DataInputStream(new BufferedInputStream(s.getInputStream())));
            } catch (Exception e) {
                if (running) report("session ended: " + e);
            }
        }
    }

    private void serve(DataInputStream in) throws Exception {
        int[] msg = new int[2];
        byte[] body = read(in, msg);
        report("version request " + hex(body));
        // The version asked for (major, minor), with status 0.
        writeFrame(0, 3, concat(new byte[]{0, 2}, concat(Arrays.copyOf(body, 4), new byte[2])));
        handshake(in, msg);
        report("auth complete " + hex(expect(in, msg, 0, 4)));
        send(0, 5, pb(5, "Stand-in phone"));
        Map<Integer, List<Object>> sd = parse(expect(in, msg, 0, 6));
        List<Integer> channels = new ArrayList<>();
        for (Object c : sd.get(1)) channels.add(first(parse((byte[]) c), 1).intValue());
        report("service discovery response: channels " + channels + ", name " + str(sd, 14));
        for (int ch : channels) {
            send(ch, 7, pb(1, 0, 2, ch));
            expect(in, msg, ch, 8);
        }
        for (int sensor : new int[]{10, 13}) {
            send(1, 32769, pb(1, sensor));
            expect(in, msg, 1, 32771);
        }
        send(8, 32770, pb(1, 3));
        expect(in, msg, 8, 32771);
        send(3, 32768, pb(1, 3));
        expect(in, msg, 3, 32776);
        send(3, 32769, pb(1, 1, 2, 0));
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        List<byte[]> frames = new ArrayList<>();
        for (byte[] nal : nalUnits(input)) {
            int type = nal[nal[2] == 1 ? 3 : 4] & 0x1f;
            if (type == 7 || type == 8) config.writeBytes(nal);
            else frames.add(nal);
        }
        send(3, 1, config.toByteArray());
        expect(in, msg, 3, 32772);
        for (byte[] frame : frames) {
            send(3, 0, concat(new byte[8], frame));
            expect(in, msg, 3, 32772);
        }
        send(4, 32768, pb(1, 1));
        expect(in, msg, 4, 32771);
        send(4, 32769, pb(1, 2, 2, 0));
        send(4, 0, concat(new byte[8], Arrays.copyOf(input, 4098)));
        expect(in, msg, 4, 32772);
        ping();
        expect(in, msg, 0, 12);
        requestFocus(1);
        expect(in, msg, 0, 19);
        send(0, 13, pb(1, 1));
        expect(in, msg, 0, 14);
        report("session ready");
        while (running) read(in, msg);
    }

    /** Reads until the message (channel, type) comes; everything read is reported. */
    private byte[] expect(DataInputStream in, int[] msg, int channel, int type) throws Exception {
        while (true) {
            byte[] body = read(in, msg);
            if (msg[0] == channel && msg[1] == type) return body;
        }
    }

    /** Reads one whole message, decrypting when flagged; msg gets channel and type. Reports it. */
    private byte[] read(DataInputStream in, int[] msg) throws Exception {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        int channel, flags;
        do {
            channel = in.readUnsignedByte();
            flags = in.readUnsignedByte();
            byte[] data = new byte[in.readUnsignedShort()];
            if ((flags & 3) == 1) in.readInt();
            in.readFully(data);
            whole.write((flags & 8) != 0 ? unwrap(data) : data);
        } while ((flags & 2) == 0);
        byte[] all = whole.toByteArray();
        msg[0] = channel;
        msg[1] = (all[0] & 255) << 8 | all[1] & 255;
        byte[] body = Arrays.copyOfRange(all, 2, all.length);
        describe(channel, msg[1], body);
        return body;
    }

    private void describe(int channel, int type, byte[] body) throws IOException {
        // Microphone data is raw PCM, no protobuf.
        Map<Integer, List<Object>> f = channel == 7 && type == 0 ? null : parse(body);
        if (channel == 8 && type == 32769) {
            Map<Integer, List<Object>> t = parse((byte[]) f.get(3).get(0));
            Map<Integer, List<Object>> p = parse((byte[]) t.get(1).get(0));
            int[] touch = {first(t, 3).intValue(), first(p, 1).intValue(), first(p, 2).intValue(), first(p, 3).intValue()};
            report("touch action=" + touch[0] + " x=" + touch[1] + " y=" + touch[2] + " id=" + touch[3]);
        } else if (channel == 7 && type == 0) {
            if (micPackets++ == 0) report("mic data " + (body.length - 8) + " bytes");
            send(7, 32772, pb(1, 0, 2, 1));
        } else if (channel == 0 && type == 15) {
            report("shutdown request from head unit");
            send(0, 16, new byte[0]);
        } else if (channel == 1 && type == 32771) {
            report("sensor event " + (f.containsKey(10) ? "night=" + first(parse((byte[]) f.get(10).get(0)), 1)
                    : "driving=" + first(parse((byte[]) f.get(13).get(0)), 1)));
        } else if (type == 8) {
            report("channel " + channel + " open response status " + first(f, 1));
        } else if (type != 6 && engine != null) {
            report("message " + type + " on channel " + channel + ": " + hex(body));
        }
    }

    private void handshake(DataInputStream in, int[] msg) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASS);
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        ssl.init(kmf.getKeyManagers(), new TrustManager[]{trustAll}, null);
        SSLEngine e = ssl.createSSLEngine();
        e.setUseClientMode(false);
        e.setWantClientAuth(true);
        e.beginHandshake();
        ByteBuffer netIn = ByteBuffer.allocate(1 << 17), appIn = ByteBuffer.allocate(1 << 17);
        while (true) {
            switch (e.getHandshakeStatus()) {
                case NEED_WRAP:
                    ByteBuffer o = ByteBuffer.allocate(e.getSession().getPacketBufferSize());
                    e.wrap(ByteBuffer.allocate(0), o);
                    o.flip();
                    if (o.hasRemaining()) writeFrame(0, 3, concat(new byte[]{0, 3}, Arrays.copyOf(o.array(), o.limit())));
                    break;
                case NEED_UNWRAP:
                    netIn.flip();
                    SSLEngineResult r = netIn.hasRemaining() ? e.unwrap(netIn, appIn) : null;
                    netIn.compact();
                    if (r == null || r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) netIn.put(expect(in, msg, 0, 3));
                    break;
                case NEED_TASK:
                    for (Runnable task; (task = e.getDelegatedTask()) != null; ) task.run();
                    break;
                default:
                    engine = e;
                    report("TLS up, head unit certificate " + ((X509Certificate) e.getSession().getPeerCertificates()[0]).getSubjectX500Principal());
                    return;
            }
        }
    }

    private byte[] unwrap(byte[] data) throws SSLException {
        ByteBuffer src = ByteBuffer.wrap(data), dst = ByteBuffer.allocate(1 << 17);
        while (src.hasRemaining() && engine.unwrap(src, dst).bytesConsumed() > 0) { }
        return Arrays.copyOf(dst.array(), dst.position());
    }

    /** Sends one encrypted message, split in frames of at most 16000 plain bytes. */
    public synchronized void send(int channel, int type, byte[] body) throws IOException {
        byte[] all = concat(new byte[]{(byte) (type >> 8), (byte) type}, body);
        for (int off = 0; off < all.length; off += 16000) {
            ByteBuffer o = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            engine.wrap(ByteBuffer.wrap(all, off, Math.min(16000, all.length - off)), o);
            int flags = 8 | (off == 0 ? 1 : 0) | (off + 16000 >= all.length ? 2 : 0);
            byte[] data = Arrays.copyOf(o.array(), o.position());
            out.write(new byte[]{(byte) channel, (byte) flags, (byte) (data.length >> 8), (byte) data.length});
            if ((flags & 3) == 1) out.writeInt(all.length);
            out.write(data);
        }
        out.flush();
    }

    private synchronized void writeFrame(int channel, int flags, byte[] data) throws IOException {
        out.write(new byte[]{(byte) channel, (byte) flags, (byte) (data.length >> 8), (byte) data.length});
        out.write(data);
        out.flush();
    }

    // The stand-in's own certificate, made once per run with the JDK's keytool.
    private static final char[] PASS = "standin".toCharArray();
    private static KeyStore keys;

    private static synchronized KeyStore keyStore() throws Exception {
        if (keys == null) {
            File f = File.createTempFile("aa-standin", ".p12");
            f.delete();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "aa",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Android Auto stand-in",
                    "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            p.waitFor();
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(f)) { keys.load(in, PASS); }
            f.delete();
        }
        return keys;
    }

    // Small protobuf helpers: pb(field, value, ...) with long/int varints, String or byte[] values.
    static byte[] pb(Object... fv) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < fv.length; i += 2) {
            int field = (Integer) fv[i];
            Object v = fv[i + 1] instanceof String ? ((String) fv[i + 1]).getBytes(StandardCharsets.UTF_8) : fv[i + 1];
            if (v instanceof byte[]) {
                varint(o, field << 3 | 2);
                varint(o, ((byte[]) v).length);
                o.writeBytes((byte[]) v);
            } else {
                varint(o, field << 3);
                varint(o, ((Number) v).longValue());
            }
        }
        return o.toByteArray();
    }

    private static void varint(ByteArrayOutputStream o, long v) {
        for (; (v & ~0x7fL) != 0; v >>>= 7) o.write((int) (v & 0x7f) | 0x80);
        o.write((int) v);
    }

    static Map<Integer, List<Object>> parse(byte[] b) {
        Map<Integer, List<Object>> m = new HashMap<>();
        int[] pos = {0};
        while (pos[0] < b.length) {
            long key = readVarint(b, pos);
            Object v;
            if ((key & 7) == 0) v = readVarint(b, pos);
            else if ((key & 7) == 2) { int n = (int) readVarint(b, pos); v = Arrays.copyOfRange(b, pos[0], pos[0] += n); }
            else break;
            m.computeIfAbsent((int) (key >>> 3), k -> new ArrayList<>()).add(v);
        }
        return m;
    }

    private static long readVarint(byte[] b, int[] pos) {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            int x = b[pos[0]++];
            v |= (long) (x & 0x7f) << shift;
            if ((x & 0x80) == 0) return v;
        }
    }

    private static Long first(Map<Integer, List<Object>> m, int field) {
        return m.containsKey(field) ? (Long) m.get(field).get(0) : 0L;
    }

    private static String str(Map<Integer, List<Object>> m, int field) {
        return m.containsKey(field) ? new String((byte[]) m.get(field).get(0), StandardCharsets.UTF_8) : "";
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The NAL units of an Annex B stream, each with its start code (00 00 01 or 00 00 00 01). */
    private static List<byte[]> nalUnits(byte[] b) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                starts.add(i > 0 && b[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        }
        List<byte[]> units = new ArrayList<>();
        for (int k = 0; k < starts.size(); k++) {
            int end = k + 1 < starts.size() ? starts.get(k + 1) : b.length;
            if (end - starts.get(k) > 4) units.add(Arrays.copyOfRange(b, starts.get(k), end));
        }
        return units;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(b.length, 24); i++) sb.append(String.format("%02x", b[i]));
        return sb.toString();
    }

    /**
     * Runner: [port (5277)] [input file, an H.264 Annex B stream; without one no picture is sent]; then lines
     * "shutdown", "ping", "mic on", "mic off", "quit" on stdin.
     */
    public static void main(String[] args) throws Exception {
        byte[] input = args.length > 1 ? Files.readAllBytes(new File(args[1]).toPath()) : new byte[0];
        AndroidAutoServerStandIn s = new AndroidAutoServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 5277, input);
        System.out.println("[aa-standin] listening on 127.0.0.1:" + s.start());
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = r.readLine()) != null && !line.equals("quit"); ) {
            try {
                if (line.equals("shutdown")) s.shutdown();
                else if (line.equals("ping")) s.ping();
                else if (line.startsWith("mic")) s.mic(line.endsWith("on"));
            } catch (Exception e) {
                System.out.println("[aa-standin] " + e);
            }
        }
        s.stop();
    }
}
