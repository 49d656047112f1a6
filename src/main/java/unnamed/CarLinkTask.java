/*
 * Serves one channel of a phone-to-car link, reading framed packets from an AdbStream and writing
 * replies on the same stream. Control packets use a 16-byte header decoded by PacketCodec, while
 * screen and video packets use an 8-byte header of an unsigned 16-bit type, an unsigned 16-bit
 * length and a 32-bit packet id that replies echo. The screen channel stores the car's capture
 * config and touch input in the shared VideoStreamer and, on the first config, runs the licence
 * check and starts the Android Auto connection. The video channel then reads session.config and
 * session.streamReady to choose between answering frame requests, pushing frames, and rate
 * adaptation.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import my.mivevex.link.AdbStream;
import org.json.JSONObject;

/**
 * Runs one side of a car link, picked by kind: 0 control channel, 1 screen/config channel, 2 video
 * channel, any other value drains heartbeat packets. Every branch loops until the session stops or
 * the channel closes, then returns Unit.
 */
public final class CarLinkTask implements Function0 {
    /**
     * Selects the branch in invoke; kind 3 is never passed in from outside by the code shown here,
     * only created by the control branch for its heartbeat reader thread.
     */
    public final int kind;
    /**
     * Shared per-link state (active, initialized, streamReady, config, encoder, connection and
     * more) that tasks running on different threads read and write.
     */
    public final VideoStreamer session;
    /**
     * The same stream is read through channel.input and written through channel.write; most loops
     * also stop once channel.closed is set.
     */
    public final AdbStream channel;

    public CarLinkTask(VideoStreamer session, AdbStream channel, int kind) {
        super();
        this.kind = kind;
        this.session = session;
        this.channel = channel;
    }

    @Override
    public final Object invoke() {
        // Any Throwable, checked or not, reaches the outer catch and is rethrown unchanged by
        // sneakyThrow, so a bad header or a failed read ends this task with the original
        // exception.
        try {
            switch (kind) {
                case 0: { // control channel: a long-lived message channel
                    // Control packets start with a 16-byte header. A header is accepted only when
                    // totalLength is at least 16 and type XOR totalLength equals checksum.
                    byte[] openHead = Checks.readFully(channel.input, 16);
                    // The first packet on a control channel opens it, and its type picks one of
                    // the three modes below: command loop, heartbeat sender, or drain.
                    PacketHeader open = PacketCodec.decode(openHead);
                    boolean valid = open.totalLength >= 16 && (open.type ^ open.totalLength) == open.checksum;
                    if (!valid) {
                        throw new IllegalStateException("bad control head " + Checks.toHex(open.type));
                    }
                    // The opening payload is read and discarded so that the stream sits at the
                    // next header; without this the next 16 bytes would be parsed from body bytes.
                    if (open.payloadLength() > 0) {
                        Checks.readFully(channel.input, open.payloadLength());
                    }
                    // The open request is acknowledged with an empty packet whose type is the
                    // request type plus one and whose flags are 0; for example an open of type
                    // 65536 is answered with type 65537.
                    channel.write(PacketCodec.encode(new byte[0], open.type + 1, 0));
                    if (open.type == 65536) {
                        while (session.active && !channel.closed) {
                            byte[] head = Checks.readFully(channel.input, 16);
                            PacketHeader header = PacketCodec.decode(head);
                            // Same validity rule as for the opening header, with the XOR operands
                            // swapped, which gives the same result.
                            valid = header.totalLength >= 16 && (header.totalLength ^ header.type) == header.checksum;

                            if (!valid) {
                                throw new IllegalStateException("bad control head " + Checks.toHex(header.type));
                            }

                            // A payload length of zero or less yields an empty array, so body is
                            // never null and body.length is always safe to log.
                            byte[] body = header.payloadLength() > 0
                                    ? Checks.readFully(channel.input, header.payloadLength())
                                    : new byte[0];

                            byte[] answer;
                            // This type carries the car's information as JSON, and its answer is a
                            // JSON description of this phone; all other command types get an empty
                            // answer.
                            if (header.type == 65552) {
                                Object result;
                                // A parse failure is captured as ErrorResult and then turned into
                                // null, so a malformed body only leads to the "unreadable" log
                                // line instead of ending the loop.
                                try {
                                    result = new JSONObject(new String(body, Charsets.UTF_8));
                                } catch (Throwable t) {
                                    result = new ErrorResult(t);
                                }
                                if (result instanceof ErrorResult) {
                                    result = null;
                                }
                                JSONObject info = (JSONObject) result;
                                if (info != null) {
                                    // The parsed info is posted to AppStorage with mapper mode 0
                                    // before the keys are formatted for the log with mode 1.
                                    AppStorage.INSTANCE.post(new JsonSnapshotMapper(info, 0));
                                    Iterator<String> infoKeys = info.keys();
                                    Checks.checkExpression(infoKeys, "keys(...)");
                                    Sequence infoSequence = new IteratorSequence(1, infoKeys);
                                    if (!(infoSequence instanceof ConstrainedSequence)) {
                                        infoSequence = new ConstrainedSequence(infoSequence);
                                    }
                                    // Entries are joined with ", " and no brackets, each formatted
                                    // by JsonSnapshotMapper mode 1.
                                    WrappedSequence entries = new WrappedSequence(infoSequence);
                                    JsonSnapshotMapper format = new JsonSnapshotMapper(info, 1);
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("");
                                    WrappedSequenceIterator entryIterator = new WrappedSequenceIterator(entries);
                                    int count = 0;
                                    while (entryIterator.hasNext()) {
                                        Object element = entryIterator.next();
                                        // The separator goes before each element after the first,
                                        // so three keys give two ", " separators and none at
                                        // either end.
                                        if (++count > 1) {
                                            builder.append(", ");
                                        }
                                        StringsKt.appendElement(builder, element, format);
                                    }
                                    builder.append("");
                                    String joined = builder.toString();
                                    Checks.checkExpression(joined, "toString(...)");
                                    AppStorage.info("car info: ".concat(joined));
                                } else {
                                    AppStorage.info("car info unreadable, " + body.length + " bytes");
                                }

                                JSONObject reply = new JSONObject();
                                reply.put("pxcVersion", "1.0.2");
                                Context c = session.context;
                                SharedPreferences prefs = c.getSharedPreferences("mivevex", 0);
                                // The phone id is made once from a random UUID and kept under
                                // "phone_id" in the "mivevex" preferences, so later connections
                                // send the same id.
                                String deviceId = prefs.getString("phone_id", null);

                                // Only when no id is stored yet is a new one made; apply() writes
                                // in the background, and the local variable is used at once.
                                if (deviceId == null) {
                                    deviceId = UUID.randomUUID().toString();
                                    prefs.edit()
                                            .putString("phone_id", deviceId)
                                            .apply();
                                    Checks.checkExpression(deviceId, "also(...)");
                                }

                                reply.put("phoneUUID", deviceId);
                                reply.put("phoneBrand", Build.BRAND);
                                reply.put("phoneModel", Build.MODEL);
                                // The SDK level is sent as a decimal string rather than a number.
                                reply.put("phoneOsVersion", String.valueOf(Build.VERSION.SDK_INT));
                                reply.put("phoneOs", "Android");
                                reply.put("package", c.getPackageName());
                                reply.put("versionCode", 1);
                                reply.put("token", 0);
                                reply.put("supportH264IFrame", true);
                                reply.put("supportFunction", 0);

                                String r = reply.toString();
                                Checks.checkExpression(r, "toString(...)");
                                // The UTF-8 bytes of the reply become the answer payload, which is
                                // sent below only if the type passes the filter.
                                byte[] respBytes = r.getBytes(Charsets.UTF_8);
                                Checks.checkExpression(respBytes, "getBytes(...)");

                                answer = respBytes;
                            } else if (header.type == 1879048192) {
                                answer = new byte[0];
                            } else {
                                // The hex type and the received body length are kept before the
                                // body may be rewritten, so the log shows the original size even
                                // after masking.
                                String text = Checks.toHex(header.type);
                                int length = body.length;
                                Object result;
                                try {
                                    result = new JSONObject(new String(body, Charsets.UTF_8));
                                } catch (Throwable t) {
                                    result = new ErrorResult(t);
                                }
                                if (result instanceof ErrorResult) {
                                    result = null;
                                }
                                JSONObject command = (JSONObject) result;
                                if (command != null) {
                                    Iterator<String> keysIter = command.keys();
                                    Checks.checkExpression(keysIter, "keys(...)");

                                    Sequence keyStream = new IteratorSequence(1, keysIter);
                                    if (!(keyStream instanceof ConstrainedSequence)) {
                                        keyStream = new ConstrainedSequence(keyStream);
                                    }

                                    // The keys are first gathered into a list (empty, a
                                    // single-element list, or an ArrayList for two or more), so
                                    // the loop that puts into command walks a snapshot rather than
                                    // the live key iterator.
                                    Iterator iterator = ((ConstrainedSequence) keyStream).iterator();
                                    List allKeys;
                                    if (!iterator.hasNext()) {
                                        allKeys = Collections.emptyList();
                                    } else {
                                        Object first = iterator.next();
                                        if (iterator.hasNext()) {
                                            ArrayList tmp = new ArrayList<>();
                                            tmp.add(first);
                                            while (iterator.hasNext()) {
                                                tmp.add(iterator.next());
                                            }
                                            allKeys = tmp;
                                        } else {
                                            allKeys = Checks.singletonList(first);
                                        }
                                    }

                                    // sensitive keys are replaced with "(hidden)" before logging
                                    for (String k : (List<String>) allKeys) {
                                        if (VideoStreamer.SENSITIVE_KEYS.contains(k)) {
                                            command.put(k, "(hidden)");
                                        }
                                    }

                                    String outJson = command.toString();
                                    Checks.checkExpression(outJson, "toString(...)");
                                    // The body is replaced by the masked JSON so formatTextSuffix
                                    // never shows hidden values; a body that is not JSON is logged
                                    // as received.
                                    body = outJson.getBytes(Charsets.UTF_8);
                                    Checks.checkExpression(body, "getBytes(...)");
                                }

                                AppStorage.info("car command " + text + ", " + length + " bytes" + VideoStreamer.formatTextSuffix(body));

                                answer = new byte[0];
                            }

                            // answer every command except the listed types and the 0x60xxxxxx family
                            if (!PacketCodec.VALID_TYPES.contains(header.type)
                                    && (header.type & 0xFF000000) != 0x60000000) {
                                // A reply for type T has type T+1 and echoes the request's flags,
                                // carrying the answer built above.
                                channel.write(PacketCodec.encode(answer, header.type + 1, header.flags));
                            }
                        }
                    } else if (open.type == 131072) {
                        // Heartbeat mode: a kind 3 task is started at once on a separate
                        // non-daemon thread named "mivevex-heartbeat-reader" to consume incoming
                        // packets, while this thread only writes.
                        ThreadsKt.thread(
                                true, false, null, "mivevex-heartbeat-reader", -1,
                                new CarLinkTask(session, channel, 3)
                        );
                        // An empty packet of type 1879048192 with flags 0 is written, then the
                        // thread sleeps 1000 ms, so heartbeats go out about once a second until
                        // the session stops or the channel closes.
                        while (session.active && !channel.closed) {
                            channel.write(PacketCodec.encode(new byte[0], 1879048192, 0));
                            Thread.sleep(1000L);
                        }
                    } else {
                        AppStorage.info("control channel " + Checks.toHex(open.type) + " opened, ignored");

                        // Other open types get only the initial acknowledgement; input is drained
                        // in 4096-byte reads until the stream ends (read returns -1) or the
                        // session stops, and channel.closed is not checked here.
                        byte[] buffer = new byte[4096];
                        while (session.active) {
                            int r = channel.input.read(buffer);
                            if (r < 0) break;
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 1: { // screen/config channel
                    while (session.active && !channel.closed) {

                        // Masking with 0xFFFF keeps the type and length unsigned, so a length
                        // field of 0xFFFF means 65535 bytes, not -1.
                        byte[] headerRaw = Checks.readFully(channel.input, 8);
                        ByteBuffer fixed = Checks.wrap(headerRaw);
                        int stype = fixed.getShort() & 0xFFFF;
                        int slen = fixed.getShort() & 0xFFFF;
                        int packetId = fixed.getInt();

                        byte[] body = new byte[0];
                        // With a length of 0 the body stays empty and no read is made, so the next
                        // header is read straight after.
                        if (slen > 0) {
                            body = Checks.readFully(channel.input, slen);
                        }

                        switch (stype) {
                            case 16: {
                                // -------------------- Capture-config --------------------
                                if (body.length < 24) {
                                    throw new IllegalArgumentException(
                                            "capture config too short: " + body.length
                                    );
                                }

                                ByteBuffer src = Checks.wrap(body);

                                // Sizes, profile and level are read as unsigned 16-bit values,
                                // fps, encoder, gop and bitrate as signed 32-bit, and the last six
                                // fields as unsigned bytes, in the order the ScreenConfig
                                // constructor takes them.
                                int w = src.getShort() & 0xFFFF;
                                int h = src.getShort() & 0xFFFF;
                                int fps = src.getInt();
                                int encoderType = src.getInt();
                                int gop = src.getInt();
                                int profile = src.getShort() & 0xFFFF;
                                int level = src.getShort() & 0xFFFF;
                                int bitrate = src.getInt();
                                int ref = CarLinkHelpers.readUnsignedByte(src);
                                int slices = CarLinkHelpers.readUnsignedByte(src);
                                int orientation = CarLinkHelpers.readUnsignedByte(src);
                                int density = CarLinkHelpers.readUnsignedByte(src);
                                int padding = CarLinkHelpers.readUnsignedByte(src);
                                int extra = CarLinkHelpers.readUnsignedByte(src);

                                ScreenConfig incoming = new ScreenConfig(
                                        w, h, fps, encoderType, gop, profile, level,
                                        bitrate, ref, slices, orientation,
                                        density, padding, extra
                                );

                                // The licence check and the Android Auto connection run only for
                                // the first capture config of the session. initialized stays true
                                // even when setup fails, so later configs do not retry.
                                if (!session.initialized) {

                                    session.initialized = true;

                                    // The profile uses the car's sizes rounded down to a multiple
                                    // of 16 (w & -16), so 1366x768 becomes 1360x768; it is stored
                                    // before setup so session.stream is set even when setup fails.
                                    VideoConfig cfg = Checks.createProfile(w & -16, h & -16);
                                    session.stream = cfg;

                                    boolean ready;
                                    // Each failure leaves the labelled block with ready false;
                                    // reaching its end means the connection thread was started,
                                    // and either result is stored in session.streamReady.
                                    setup:
                                    {
                                        // An empty token triggers one refresh attempt whose errors
                                        // are ignored, followed by a second read; only if it is
                                        // still empty is the licence status shown.
                                        String token = Checks.readToken(session.context);
                                        if (Checks.areEqual(token, "")) {
                                            try {
                                                Checks.refreshToken(session.context);
                                            } catch (Throwable ignored) {
                                            }
                                            token = Checks.readToken(session.context);
                                        }

                                        if (Checks.areEqual(token, "")) {
                                            AppStorage.info("licence: no token, showing the Mivevex screen");
                                            AppStorage.INSTANCE.post(StateReducer.LICENCE_STATUS);

                                            session.frameSink.statusText =
                                                    "Licence not set up. Open Mivevex on the phone with internet, then replug the cable.";

                                            ready = false;
                                            break setup;
                                        }

                                        // A "limited" token does not stop setup; it schedules
                                        // session.stopRunnable on the main handler 1,800,000 ms,
                                        // that is 30 minutes, later.
                                        if (Checks.areEqual(Checks.readToken(session.context), "limited")) {
                                            session.mainHandler.postDelayed(
                                                    session.stopRunnable,
                                                    1_800_000L
                                            );
                                        }

                                        FramedTlsSocket sock;
                                        try {
                                            // Only Exception is caught here, so an Error from
                                            // connect propagates out of invoke; on failure the
                                            // status text and SERVER_NOT_RUNNING state tell the
                                            // user to start the head unit server.
                                            sock = CarLinkHelpers.connect();
                                        } catch (Exception e) {
                                            AppStorage.info("Android Auto head unit server not answering, showing the Mivevex screen");
                                            AppStorage.INSTANCE.post(StateReducer.SERVER_NOT_RUNNING);
                                            session.frameSink.statusText =
                                                    "Android Auto is not running. Open Android Auto, tap Start head unit server, then replug the cable.";
                                            ready = false;
                                            break setup;
                                        }

                                        FrameQueue vq = new FrameQueue();

                                        // The connection gets the socket, a fresh FrameQueue for
                                        // video, the profile made above, a log reducer and a mode
                                        // 1 callback; it is stored on the session before its
                                        // thread starts, so the touch handler can reach it.
                                        AndroidAutoSession connA =
                                                new AndroidAutoSession(
                                                        session.context,
                                                        sock,
                                                        vq,
                                                        cfg,
                                                        StateReducer.LOG_MESSAGE,
                                                        new SessionCallback(session, 1)
                                                );

                                        session.connection = connA;

                                        Context ctx = session.context;
                                        Checks.checkParameter(ctx, "c");
                                        // "server_seen" is recorded only after a successful
                                        // connect.
                                        ctx.getSharedPreferences("mivevex", Context.MODE_PRIVATE)
                                                .edit()
                                                .putBoolean("server_seen", true)
                                                .apply();

                                        AppStorage.INSTANCE.post(StateReducer.CONNECTING);

                                        // The connection runs on its own non-daemon thread named
                                        // "mivevex-aa", and ready is set without waiting for it to
                                        // make progress.
                                        ThreadsKt.thread(
                                                true, false, null, "mivevex-aa", -1,
                                                new SessionRunnable(connA, 1)
                                        );

                                        ready = true;
                                    }
                                    // streamReady is written only here, during the first capture
                                    // config; later configs skip this block and keep the value.
                                    session.streamReady = ready;
                                }

                                VideoConfig live = session.stream;

                                ScreenConfig cfg2 = incoming;
                                // Without a ready Android Auto stream, or when the profile does
                                // not have exactSize, the car's config is used as received.
                                if (session.streamReady && live != null && live.exactSize) {
                                    // use the profile's pixel size, keep the car's other settings
                                    cfg2 = new ScreenConfig(
                                            live.width,  // w
                                            live.height, // h
                                            incoming.fps,                 // fps
                                            incoming.encoder,             // encoder
                                            incoming.gop,                 // gop
                                            incoming.profile,             // profile
                                            incoming.level,               // level
                                            incoming.bitrate,             // bitrate
                                            incoming.refFrames,           // refFrames
                                            incoming.slices,              // slices
                                            incoming.orientation,         // orientation
                                            incoming.density,             // density
                                            incoming.padding,             // padding
                                            incoming.extra                // extra
                                    );
                                }

                                // pendingConfig keeps the car's own sizes rather than cfg2, and
                                // the touch handler divides raw coordinates by them.
                                session.pendingConfig = incoming;

                                // The config is applied when it differs from the current one, or
                                // when there is neither an encoder nor a ready Android Auto
                                // stream; an identical config with an encoder running is only
                                // logged.
                                if (!Checks.areEqual(cfg2, session.config) ||
                                        (session.encoder == null && !session.streamReady)) {

                                    session.config = cfg2;

                                    AppStorage.info(
                                            "screen config: " + cfg2.width + "x" + cfg2.height +
                                                    ", fps=" + cfg2.fps +
                                                    ", encoder=" + cfg2.encoder +
                                                    ", bitrate=" + cfg2.bitrate +
                                                    ", orientation=" + cfg2.orientation
                                    );

                                    AppStorage.INSTANCE.post(new StateUpdateFunction(4, cfg2));

                                    // With the Android Auto stream ready and isStreamReady()
                                    // false, no local encoder is rebuilt; in every other case
                                    // rebuildEncoder runs.
                                    if (session.streamReady && !session.isStreamReady()) {
                                        AppStorage.info(
                                                "Android Auto: " +
                                                        (cfg2.width & -16) + "x" +
                                                        (cfg2.height & -16) +
                                                        " sent to the car unchanged"
                                        );
                                    } else {
                                        session.rebuildEncoder("new config");
                                    }

                                } else {
                                    AppStorage.info("screen config repeated, no change");
                                }

                                // The reply body is the int 2 and the width and height rounded
                                // down to 16, plus one extra byte only when extra is nonzero; for
                                // example 1366x768 with extra 0 gives an 8-byte body holding 2,
                                // 1360 and 768.
                                int extraValue = cfg2.extra;
                                boolean hasExtra = extraValue != 0;

                                ByteBuffer bodyBuf =
                                        Checks.allocateBuffer(hasExtra ? 9 : 8);

                                bodyBuf.putInt(2)
                                        .putShort((short) (cfg2.width & -16))
                                        .putShort((short) (cfg2.height & -16));

                                if (hasExtra) {
                                    bodyBuf.put((byte) extraValue);
                                }

                                byte[] bodyArr = bodyBuf.array();
                                Checks.checkExpression(bodyArr, "array(...)");

                                ByteBuffer pktBuf =
                                        Checks.allocateBuffer(8 + bodyArr.length);

                                // The reply uses type 17 (request type 16 plus one), the body
                                // length and the request's packet id, giving 16 or 17 bytes in
                                // all.
                                pktBuf.putShort((short) 17)
                                        .putShort((short) bodyArr.length)
                                        .putInt(packetId)
                                        .put(bodyArr);

                                byte[] packet = pktBuf.array();
                                Checks.checkExpression(packet, "array(...)");

                                channel.write(packet);
                                break;
                            }

                            case 32: {
                                // -------------------- Touch --------------------
                                if (body.length < 10) {
                                    throw new IllegalArgumentException(
                                            "screen event too short: " + body.length
                                    );
                                }

                                ByteBuffer src = Checks.wrap(body);

                                short rawT;
                                short rawX;
                                short rawY;
                                short touchValue;
                                TouchEvent ev = new TouchEvent(rawT = src.getShort(), rawX = src.getShort(),
                                        rawY = src.getShort(), touchValue = src.getShort(), src.getShort());

                                AndroidAutoSession connAA = session.connection;
                                ScreenConfig cfgPending = session.pendingConfig;

                                // Touches go to Android Auto only once a connection and a car
                                // config exist, and never for raw type 4; raw type 1 maps to 1,
                                // raw type 2 to 0, and any other type to 2.
                                if (connAA != null && cfgPending != null && rawT != 4) {

                                    int type;
                                    if (rawT == 1) {
                                        type = 1;
                                    } else if (rawT == 2) {
                                        type = 0;
                                    } else {
                                        type = 2;
                                    }

                                    VideoConfig vCfg = connAA.profile;

                                    // Coordinates are scaled from the car's pixel space to the
                                    // profile's touch space in long arithmetic, then mapped; for
                                    // example x 640 on a 1280-wide car with touchWidth 1920 gives
                                    // 960 before mapX, and Math.max(1, ...) avoids dividing by
                                    // zero.
                                    int scaledX = vCfg.mapX(
                                            (int) ((long) rawX * vCfg.touchWidth /
                                                    Math.max(1, cfgPending.width)));
                                    int scaledY = vCfg.mapY(
                                            (int) ((long) rawY * vCfg.touchHeight /
                                                    Math.max(1, cfgPending.height)));

                                    // A negative value is clamped to 0 before it is sent.
                                    if (touchValue < 0) touchValue = 0;

                                    connAA.sendInputEvent(type, scaledX, scaledY, touchValue);
                                }

                                FrameSink sink = session.frameSink;

                                // keep the latest touch samples, at most 60
                                if (rawT != 4) {
                                    // Locking on sink.samples keeps the add and the trimming
                                    // together for threads that use the same lock; the flag is
                                    // true only for raw type 2, and the oldest entries are removed
                                    // until at most 60 remain.
                                    synchronized (sink.samples) {
                                        SampleWindow list = sink.samples;
                                        long now = System.currentTimeMillis();
                                        list.add(new TouchSample(rawX, rawY, now, rawT == 2));
                                        while (sink.samples.size > 60) {
                                            sink.samples.removeOldest();
                                        }
                                    }
                                }


                                // Only action 2 is logged, but every event, including raw type 4,
                                // is posted to AppStorage.
                                if (ev.action == 2) {
                                    AppStorage.info("touch " + ev.x + "," + ev.y);
                                }

                                AppStorage.INSTANCE.post(new StateUpdateFunction(8, ev));
                                break;
                            }

                            case 48: {
                                // -------------------- Version --------------------
                                byte[] versionBody =
                                        Checks.allocateBuffer(8)
                                                .putInt(5002)
                                                .putInt(1)
                                                .array();

                                Checks.checkExpression(versionBody, "array(...)");
                                channel.write(
                                        CarLinkHelpers.buildPacket(versionBody, 49, packetId)
                                );
                                break;
                            }

                            case 112: {
                                // -------------------- Video start --------------------
                                VideoEncoder enc = session.encoder;
                                if (enc != null) {
                                    enc.stop();
                                }

                                channel.write(
                                        CarLinkHelpers.buildEmptyPacket(113, packetId)
                                );
                                AppStorage.info("car asked to start video");
                                break;
                            }

                            case 64: {
                                // -------------------- Heartbeat --------------------
                                channel.write(
                                        CarLinkHelpers.buildEmptyPacket(65, packetId)
                                );
                                break;
                            }

                            default: {
                                // -------------------- Fallback --------------------
                                AppStorage.info(
                                        "screen command " + Checks.toHex(stype) +
                                                " not supported" +
                                                VideoStreamer.formatTextSuffix(body)
                                );

                                channel.write(
                                        CarLinkHelpers.buildEmptyPacket(32514, packetId)
                                );
                                break;
                            }
                        }
                    }

                    return Unit.INSTANCE;
                } // screen/config
                case 2: { // video
                    // Opening the video channel posts a state change and records "car_seen" in the
                    // "mivevex" preferences before anything is streamed.
                    AppStorage.INSTANCE.post(StateReducer.VIDEO_CHANNEL_OPEN);
                    Context context = session.context;
                    Checks.checkParameter(context, "c");

                    context.getSharedPreferences("mivevex", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("car_seen", true)
                            .apply();

                    AppStorage.info("video channel open");

                    // Local encoder route: up to 100 checks 50 ms apart, about 5 seconds, wait for
                    // an encoder whose codecConfig is set; enc is reset after each failed check,
                    // so running out of tries leaves null and the task returns without serving the
                    // channel.
                    if (!(session.streamReady && !session.isStreamReady())) {

                        VideoEncoder enc = null;
                        for (int i = 0; i < 100; i++) {
                            VideoEncoder x = session.encoder;
                            enc = x;
                            if (x != null && x.codecConfig != null) break;

                            Thread.sleep(50L);
                            enc = null;
                        }

                        if (enc != null) {
                            // Once the encoder is ready, lastEncoder is cleared and the encoder is
                            // stopped.
                            session.lastEncoder = null;

                            VideoEncoder encoder = session.encoder;
                            if (encoder != null) {
                                encoder.stop();
                            }
                        } else {
                            AppStorage.info("video encoder not ready");
                            return Unit.INSTANCE;
                        }

                    } else {
                        // ----------  ANDROID-AUTO route  ----------
                        AndroidAutoSession conn = session.connection;
                        if (conn != null) {
                            FrameQueue vq = conn.videoQueue;
                            if (vq != null) vq.clear();
                        }
                        session.lastEncoder = null;
                    }

                    // compareAndSet lets only the first video channel of a session start the
                    // watchdog thread; later openings skip it.
                    if (session.watchdogStarted.compareAndSet(false, true)) {
                        ThreadsKt.thread(
                                true, false, null, "mivevex-watchdog", -1,
                                new WatchdogTask(session, 0)
                        );
                    }

                    ScreenConfig cfg = session.config;
                    // Without a config, or with fps 0, the car pulls frames with type 114
                    // requests; otherwise the push loop further down sends frames as they come.
                    if (cfg == null || cfg.fps == 0) {

                        while (session.active && !channel.closed) {

                            // Every packet's body is read and discarded; types other than 114 are
                            // only logged by name or hex value and produce no reply.
                            byte[] header = Checks.readFully(channel.input, 8);
                            ByteBuffer buf = Checks.wrap(header);

                            int sType = buf.getShort() & 0xFFFF;
                            int sLen = buf.getShort() & 0xFFFF;
                            buf.getInt();

                            if (sLen > 0) {
                                Checks.readFully(channel.input, sLen);
                            }

                            if (sType != 114) {

                                String txt;
                                switch (sType) {
                                    case 16:
                                        txt = "capture config";
                                        break;
                                    case 32:
                                        txt = "touch";
                                        break;
                                    case 48:
                                        txt = "version";
                                        break;
                                    case 64:
                                        txt = "heartbeat";
                                        break;
                                    case 112:
                                        txt = "video start";
                                        break;
                                    case 114:
                                        txt = "frame request";
                                        break;
                                    default:
                                        txt = Checks.toHex(sType);
                                        break;
                                }

                                AppStorage.info("video channel: " + txt);
                                continue;
                            }

                            // -------- FRAME REQUEST --------
                            long start = System.nanoTime();

                            // The frame is sent with a 4-byte length prefix, so a 1500-byte frame
                            // goes out as 1504 bytes; when none is available, EMPTY_HEADER is
                            // written instead, so every request is answered.
                            byte[] raw = session.readFrame(8L);

                            if (raw != null) {
                                ByteBuffer outBuf =
                                        Checks.allocateBuffer(raw.length + 4);

                                outBuf.putInt(raw.length).put(raw);

                                byte[] out = outBuf.array();
                                Checks.checkExpression(out, "array(...)");
                                channel.write(out);
                            } else {
                                // send header-only / empty frame
                                channel.write(CarLinkHelpers.EMPTY_HEADER);
                            }

                            // ---- telemetry / rate-adaptation ----
                            FrameScheduler sched = session.scheduler;
                            // Per window the scheduler counts requests, answered requests and the
                            // total wait in milliseconds from request to reply.
                            boolean ok = raw != null;
                            long wait = (System.nanoTime() - start) / 1_000_000L;

                            sched.requests++;
                            if (ok) sched.answered++;
                            sched.totalWait += wait;

                            long now = System.currentTimeMillis();
                            long dt = now - sched.windowStart;

                            // After at least 5000 ms, rates are counts times 1000 over the elapsed
                            // time; for example 120 requests in 6000 ms give 20 per second, and
                            // the average wait is totalWait / requests.
                            if (dt >= 5_000L) {
                                int askRate = (int) (sched.requests * 1000 / dt);
                                int getRate = (int) (sched.answered * 1000 / dt);
                                long avgWait = (sched.requests > 0)
                                        ? sched.totalWait / sched.requests
                                        : 0L;

                                VideoEncoder encoder = sched.owner.encoder;

                                int queueSize =
                                        (encoder != null) ? encoder.outputQueue.size() : 0;

                                long drop = (encoder != null) ? encoder.dropped : 0L;

                                long skip = 0L;
                                StreamDecoder dec =
                                        sched.owner.pipeline;
                                if (dec != null) {
                                    skip = dec.frameQueue.skippedFrames;
                                }

                                String info = (sched.bitrate > 0)
                                        ? ", bitrate " + (sched.bitrate / 1000) + " kbps"
                                        : "";

                                AppStorage.info(
                                        "car speed: asks " + askRate +
                                                "/s, gets " + getRate +
                                                " frames/s, average wait " + avgWait +
                                                " ms, queue " + queueSize +
                                                ", dropped " + drop +
                                                ", skipped " + skip + info
                                );

                                AppStorage.INSTANCE.post(
                                        new ControlEvent(askRate, 1)
                                );

                                // Bitrate adaptation runs only with both a config and an encoder;
                                // a missing or unknown "quality" preference falls back to AUTO.
                                ScreenConfig config = sched.owner.config;
                                if (config != null && encoder != null) {

                                    Context ctx = sched.owner.context;
                                    Checks.checkParameter(ctx, "c");

                                    Quality sel;
                                    try {
                                        String s = ctx
                                                .getSharedPreferences("mivevex", Context.MODE_PRIVATE)
                                                .getString("quality", "AUTO");
                                        Checks.checkNotNull(s);
                                        sel = Quality.valueOf(s);
                                    } catch (Throwable ignore) {
                                        sel = Quality.AUTO;
                                    }

                                    // A car bitrate below 500,000 or above 20,000,000 is replaced
                                    // by 4,000,000; the floor is 1,000,000 for SMOOTH and
                                    // 1,500,000 otherwise.
                                    int target = config.bitrate;
                                    if (target < 500_000 ||
                                            target >= 20_000_001) {
                                        target = 4_000_000;
                                    }

                                    int min = (sel == Quality.SMOOTH)
                                            ? 1_000_000 : 1_500_000;

                                    // In the first window SMOOTH starts at 3/5 of the target
                                    // (4,000,000 gives 2,400,000) and tells the encoder, while
                                    // other modes start at the target without a call.
                                    if (sched.bitrate == 0) {
                                        sched.bitrate = (sel == Quality.SMOOTH)
                                                ? target * 3 / 5
                                                : target;

                                        if (sched.bitrate != target) {
                                            encoder.setBitrate(sched.bitrate);
                                        }
                                    }

                                    // SHARP never adapts. Two or more windows in a row with 1 to
                                    // 19 requests per second cut the bitrate by a quarter down to
                                    // the floor, and 28 or more raise it by a quarter up to the
                                    // cap; in AUTO with 4,000,000, cuts give 3,000,000, then
                                    // 2,250,000, and so on down to 1,500,000.
                                    if (sel != Quality.SHARP) {

                                        if (askRate >= 1 && askRate < 20) {
                                            sched.streak++;
                                        } else {
                                            // The streak is not reset after a cut, so every
                                            // further slow window cuts again until the floor is
                                            // reached.
                                            sched.streak = 0;
                                        }

                                        int cap = (sel == Quality.SMOOTH)
                                                ? target * 3 / 5
                                                : target;

                                        int next = sched.bitrate;

                                        if (sched.streak >= 2) {
                                            next = Math.max(
                                                    min,
                                                    next * 3 / 4
                                            );
                                        } else if (askRate >= 28 && next < cap) {
                                            next = Math.min(
                                                    cap,
                                                    next * 5 / 4
                                            );
                                        }

                                        if (next != sched.bitrate) {
                                            sched.bitrate = next;
                                            encoder.setBitrate(next);
                                            AppStorage.info(
                                                    "bitrate set to " +
                                                            (sched.bitrate / 1000) +
                                                            " kbps for this car"
                                            );
                                        }
                                    }
                                }

                                // The window restarts after each report, whether or not the
                                // bitrate changed.
                                sched.windowStart = now;
                                sched.requests = 0;
                                sched.answered = 0;
                                sched.totalWait = 0L;
                            }

                            // Each frame request posts the frame, or null when there was none, to
                            // AppStorage.
                            AppStorage.INSTANCE.post(
                                    new StateUpdateFunction(6, raw)
                            );
                        }

                        return Unit.INSTANCE;
                    }


                    // ========================= push mode: frames sent as they come =========================
                    while (session.active && !channel.closed) {
                        // Push mode: a null result only sends the loop back to recheck the session
                        // and channel flags; each frame is length-prefixed like pull mode and
                        // bumps the counter.
                        byte[] au = session.readFrame(500L);
                        if (au == null) continue;

                        ByteBuffer bb = Checks.allocateBuffer(au.length + 4);
                        bb.putInt(au.length).put(au);

                        byte[] payload = bb.array();
                        Checks.checkExpression(payload, "array(...)");
                        channel.write(payload);

                        AppStorage.INSTANCE.post(StateReducer.INCREMENT_COUNT);
                    }

                    return Unit.INSTANCE;
                }
                // Heartbeat reader: headers are read without the validity check and payloads are
                // skipped, and any error is swallowed so this thread ends quietly.
                default: { // heartbeat-reader
                    try {
                        while (session.active && !channel.closed) {
                            byte[] hdrRaw = Checks.readFully(channel.input, 16);
                            PacketHeader ph = PacketCodec.decode(hdrRaw);

                            if (ph.payloadLength() > 0) {
                                Checks.readFully(channel.input, ph.payloadLength());
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the original Throwable is
        // thrown as is; the RuntimeException return type only lets callers write throw before the
        // call, and it never returns.
        throw (T) thrown;
    }
}
