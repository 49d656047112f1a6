/*
 * Streams screen video to a car over a link read from and written to the given file streams.
 * AdbConnection reports the handshake to onConnected and each stream the car opens to onStream,
 * which runs one CarLinkTask per known channel on its own thread. rebuildEncoder builds a
 * VideoEncoder from config under lock and, when the stream is ready, hands the encoder's surface
 * to a StreamDecoder. readFrame serves frames either from the session queue or from the encoder.
 * stop clears running and active, then releases the session, decoder and encoder, taking the same
 * lock for the last two.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.SetsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import my.mivevex.link.AdbStream;

public final class VideoStreamer {

    public static final Set SENSITIVE_KEYS = SetsKt.setOf(new String[]{"HUID", "btAddress", "btPin", "key", "uuid", "licenseId", "sn", "pwd"});

    /**
     * Replaced under lock by rebuildEncoder and stop, but readFrame reads it without the lock,
     * which is why the field is volatile.
     */
    public volatile VideoEncoder encoder;

    public volatile ScreenConfig config;

    public volatile AndroidAutoSession connection;

    /**
     * Selects the encoder path in isStreamReady, together with a stream config that isn't
     * passThrough.
     */
    public volatile boolean streamReady;

    public volatile boolean initialized;

    public volatile VideoConfig stream;

    public volatile StreamDecoder pipeline;

    public volatile ScreenConfig pendingConfig;

    public volatile boolean active;

    /**
     * Counts rebuilds other than those made for "new config". It is incremented under lock.
     */
    public volatile int rebuildCount;

    /**
     * The encoder whose codec config readFrame has already returned. A mismatch with encoder makes
     * the next read return that config.
     */
    public volatile VideoEncoder lastEncoder;

    public final Context context;

    public final AdbConnection adbConnection;

    public final FrameSink frameSink;

    /**
     * Cleared by stop. The retry loop in rebuildEncoder and the error log in onStream both check
     * it.
     */
    public volatile boolean running;

    public final Handler mainHandler;

    /**
     * stop removes any pending post of this task from the main handler, both before and after
     * closing the session.
     */
    public final StreamerTask stopRunnable;

    /**
     * Serializes encoder and decoder replacement between rebuildEncoder and stop.
     */
    public final Object lock;

    public final AtomicBoolean watchdogStarted;

    public final StreamerCallback callback;

    public final FrameScheduler scheduler;

    public VideoStreamer(Context ctx, FileInputStream in, FileOutputStream out) {
        Checks.checkParameter(ctx, "ctx");
        context = ctx;
        // Three callbacks are wired in by name: logging into AppStorage, onStream for each opened
        // stream, and onConnected for the handshake.
        adbConnection = new AdbConnection(in, out, new ReferenceAdapter1(1, AppStorage.INSTANCE, AppStorage.class, "log", "log(Ljava/lang/String;)V", 0), new ReferenceAdapter1(1, this, VideoStreamer.class, "onStream", "onStream(Lmy/mivevex/link/AdbStream;)V", 1), new ReferenceAdapter2(2, this, VideoStreamer.class, "onConnected", "onConnected(Ljava/lang/String;I)V"));
        frameSink = new FrameSink();
        running = true;
        // The channel loops run while active; stop() clears it.
        active = true;
        mainHandler = new Handler(Looper.getMainLooper());
        stopRunnable = new StreamerTask(0, this);
        lock = new Object();
        watchdogStarted = new AtomicBoolean(false);
        callback = new StreamerCallback(this);
        scheduler = new FrameScheduler(this);
    }

    /** The car's CNXN: the handshake phase, with the car's id. */
    public final void onConnected(String hostId, int maxData) {
        AppStorage.INSTANCE.log("car connected: " + hostId + ", max data " + maxData);
        AppStorage.INSTANCE.post(new ValueReducer(hostId, 0));
    }

    /**
     * A stream the car opened: "control", "screen" or "video" after the last ':' of its
     * destination runs a CarLinkTask of kind 0, 1 or 2 on its own thread, which closes the stream
     * when it ends. Other destinations are closed at once.
     */
    public final void onStream(AdbStream stream) {
        // The channel is the text after the last ':'. With no ':', lastIndexOf gives -1 and the
        // whole destination is used. For example, "tcp:video" gives "video", which is kind 2.
        String name = stream.destination.substring(stream.destination.lastIndexOf(':') + 1);
        int kind = java.util.Arrays.asList("control", "screen", "video").indexOf(name);
        // Each channel gets its own thread, named after the channel, so a blocking task doesn't
        // hold up the others.
        new Thread(() -> {
            try {
                // An unknown kind (-1) is only logged. The stream is still closed below.
                if (kind < 0) {
                    AppStorage.INSTANCE.log("car stream " + stream.destination + " not known, closed");
                } else {
                    new CarLinkTask(this, stream, kind).invoke();
                }
            } catch (Throwable t) {
                // Once stop has cleared running, errors from ending streams are not logged.
                if (running) {
                    AppStorage.INSTANCE.log("car stream " + stream.destination + " ended: " + t);
                }
            }
            // Closing happens whether the task returned or threw.
            try {
                stream.close();
            } catch (Throwable ignored) {
                // The link itself is gone.
            }
        }, "mivevex-" + name).start();
    }

    /**
     * Returns ": " and the (truncated) text if the bytes are printable text, else an empty string.
     */
    public static String formatTextSuffix(byte[] readBuf) {
        // Empty input gives no suffix.
        if (readBuf.length == 0) {
            return "";
        }
        String decoded = new String(readBuf, Charsets.UTF_8);
        boolean readable = true;
        // Any char outside 32..126 other than newline marks the bytes unreadable. For example,
        // "ok\n" passes but a tab fails. Invalid UTF-8 decodes to U+FFFD, which is at least 127,
        // so it fails too.
        for (int i = 0, max = decoded.length(); i < max; i++) {
            char character = decoded.charAt(i);
            if (' ' > character || character >= 127) {
                if (character == '\n') {
                    readable = true;
                } else {
                    readable = false;
                    break;
                }
            }
        }
        if (!readable) {
            return "";
        }
        // At most 160 chars are kept.
        String cleaned = StringsKt.take(decoded, 160);
        return ": ".concat(cleaned);
    }

    /**
     * Needs both streamReady and a stream config without passThrough. Any other case sends
     * readFrame to the session queue.
     */
    public final boolean isStreamReady() {
        if (streamReady) {
            VideoConfig currentStream = this.stream;
            if (currentStream != null && !currentStream.passThrough) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the next frame, or null after sleeping when none is available.
     */
    public final byte[] readFrame(long waitTime) throws InterruptedException {
        // When not ready, frames come from the session's queue. With no session, control falls
        // through to the encoder path.
        if (!isStreamReady()) {
            AndroidAutoSession session = connection;
            if (session != null) {
                return session.videoQueue.poll(waitTime);
            }
        }
        VideoEncoder currentEncoder = encoder;
        if (currentEncoder == null) {
            // Sleeping the full wait with no encoder keeps a polling caller from spinning.
            Thread.sleep(waitTime);
            return null;
        }
        if (lastEncoder != currentEncoder) {
            // A new encoder first hands out its codec config data.
            if (currentEncoder.codecConfig != null) {
                lastEncoder = currentEncoder;
                byte[] data = currentEncoder.codecConfig;
                return data == null ? new byte[0] : data;
            }
            Thread.sleep(waitTime);
            return null;
        }
        // Returns null when no frame arrives within waitTime milliseconds.
        return (byte[]) currentEncoder.outputQueue.poll(waitTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Recreates the video encoder (up to 20 attempts) and hands its surface to the decoder.
     */
    public final void rebuildEncoder(String reason) {
        try {
            ScreenConfig currentConfig = this.config;
            // Nothing can be built without a config.
            if (currentConfig == null) {
                return;
            }
            synchronized (lock) {
                // After stop, the lock is taken but nothing is built.
                if (running) {
                    VideoEncoder oldEncoder = this.encoder;
                    if (oldEncoder != null) {
                        oldEncoder.release();
                    }
                    this.encoder = null;
                    // In ready mode the encoder gets no frameSink. Its input surface is handed to
                    // a decoder below instead.
                    FrameSink sink = isStreamReady() ? null : this.frameSink;
                    int requestedFps = currentConfig.fps;
                    // An fps outside 1..60 falls back to 30. For example, 0 or 90 becomes 30,
                    // while 60 stays 60.
                    int fps = 1 > requestedFps || requestedFps >= 61 ? 30 : requestedFps;
                    int requestedBitrate = currentConfig.bitrate;
                    // A bitrate outside 500000..20000000 falls back to 4000000. For example,
                    // 100000 becomes 4000000.
                    int bitrate = 500000 > requestedBitrate || requestedBitrate >= 20000001 ? 4000000 : requestedBitrate;
                    int attempt = 0;
                    // Up to 20 attempts, each failure followed by a 250 ms sleep, so at most about
                    // 5 s of retries. The loop exits early once stop clears running.
                    while (running && this.encoder == null && attempt < 20) {
                        attempt++;
                        Exception error;
                        try {
                            // Both sizes are rounded down to a multiple of 16. For example, 1000
                            // becomes 992.
                            int width = currentConfig.width & ~0xf;
                            int height = currentConfig.height & ~0xf;
                            EncoderCallback encoderCallback = new EncoderCallback(this);
                            VideoEncoder newEncoder = new VideoEncoder(width, height, fps, bitrate, sink, encoderCallback);
                            newEncoder.start();
                            this.encoder = newEncoder;
                            // continue re-tests the loop condition, which now fails because
                            // encoder is set.
                            continue;
                        } catch (Exception e) {
                            error = e;
                        }
                        AppStorage.logLine("video encoder not available yet (" + error.getClass().getSimpleName() + "), retry " + attempt + "/20");
                        Thread.sleep(250L);
                    }
                    // Wires the new encoder's surface to a decoder. An existing decoder receives
                    // it through a renderer event. Otherwise a StreamDecoder is built, but only
                    // when both a session queue and a stream config exist.
                    if (isStreamReady()) {
                        VideoEncoder currentEncoder = this.encoder;
                        if (currentEncoder != null) {
                            StreamDecoder decoder = this.pipeline;
                            AndroidAutoSession session = this.connection;
                            FrameQueue queue;
                            if (session != null) {
                                queue = session.videoQueue;
                            } else {
                                queue = null;
                            }
                            VideoConfig currentStream = this.stream;
                            if (decoder != null) {
                                Surface surface = currentEncoder.surface;
                                if (surface == null) {
                                    Checks.throwUninitialized("surface");
                                    throw null;
                                }
                                GlRenderer renderer = decoder.renderer;
                                renderer.queueEvent(new SurfaceTextureInitializer(renderer, surface, 0));
                            } else if (queue != null && currentStream != null) {
                                Surface surface = currentEncoder.surface;
                                if (surface == null) {
                                    Checks.throwUninitialized("surface");
                                    throw null;
                                }
                                this.pipeline = new StreamDecoder(queue, currentStream, surface);
                            }
                            StreamDecoder activeDecoder = this.pipeline;
                            if (activeDecoder != null) {
                                // Whichever decoder is now active gets a new renderer error
                                // listener.
                                activeDecoder.renderer.errorListener = new RendererErrorListener(this, 1);
                            }
                        }
                    }
                    // Rebuilds for "new config" are not counted, posted or logged.
                    if (!Checks.areEqual(reason, "new config")) {
                        rebuildCount++;
                        AppStorage.INSTANCE.post(new StreamerUpdate(this, 0));
                        AppStorage.logLine("video encoder rebuilt (" + reason + ")");
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the InterruptedException from the retry sleep, and any other throwable,
            // unchanged.
            throw sneakyThrow(thrown);
        }
    }

    public final void stop() {
        // running is cleared before anything is released, so the retry loop and the stream threads
        // see it.
        running = false;
        active = false;
        mainHandler.removeCallbacks(stopRunnable);
        // Clears the connection's running flag.
        adbConnection.running = false;
        AndroidAutoSession session = connection;
        if (session != null) {
            session.close();
        }
        connection = null;
        mainHandler.removeCallbacks(stopRunnable);
        // Under the lock, so a rebuild under way stores its encoder and decoder before they are released.
        synchronized (lock) {
            StreamDecoder decoder = pipeline;
            if (decoder != null) {
                decoder.release();
            }
            pipeline = null;
            VideoEncoder currentEncoder = encoder;
            if (currentEncoder != null) {
                currentEncoder.release();
            }
            encoder = null;
        }
    }

    // Rethrows checked exceptions (such as InterruptedException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the compiler accept the throw. The RuntimeException return
        // type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
