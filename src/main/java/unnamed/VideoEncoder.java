package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * H.264 encoder fed through its input surface: by the GL renderer (Android Auto scaled), or, given
 * a sink, by its own drawing of the sink's status text and recent touches at fps frames a second.
 * The codec config goes to codecConfig, every other output into outputQueue.
 */
public final class VideoEncoder implements Runnable {
    public final int width;
    public final int height;
    public final int fps;
    public final int bitrate;
    public final FrameSink sink;
    public final EncoderCallback callback;
    // About one second of frames; when the car reads none, newer frames are dropped and counted.
    public final LinkedBlockingQueue<byte[]> outputQueue = new LinkedBlockingQueue<>(30);
    public volatile long dropped;
    public volatile byte[] codecConfig;
    public Surface surface;
    private MediaCodec codec;
    private Thread thread;
    private volatile boolean running;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VideoEncoder(int width, int height, int fps, int bitrate, FrameSink sink, EncoderCallback callback) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.sink = sink;
        this.callback = callback;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(Math.max(16, height / 18));
        touchPaint.setColor(0xFF4FC3F7);
    }

    public void start() throws IOException {
        codec = MediaCodec.createEncoderByType("video/avc");
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // A key frame every second, so a car joining late gets a picture soon.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = codec.createInputSurface();
            Checks.checkExpression(surface, "createInputSurface(...)");
            codec.start();
        } catch (RuntimeException e) {
            // A half-built codec is freed, so the next attempt can get one.
            release();
            throw e;
        }
        running = true;
        thread = new Thread(this, "mivevex-encoder");
        thread.start();
    }

    /** Draws (given a sink) and collects the encoded output until release. */
    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long nextDraw = 0L;
        try {
            while (running) {
                if (sink != null && System.nanoTime() >= nextDraw) {
                    nextDraw = System.nanoTime() + 1_000_000_000L / fps;
                    draw();
                }
                // Waits at most 10 ms (the timeout is in microseconds), so drawing keeps its rate.
                int index = codec.dequeueOutputBuffer(info, 10_000L);
                if (index < 0) {
                    continue;
                }
                ByteBuffer buffer = codec.getOutputBuffer(index);
                byte[] data = new byte[info.size];
                buffer.get(data);
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codecConfig = data;
                } else if (!outputQueue.offer(data)) {
                    dropped++;
                }
            }
        } catch (Exception e) {
            // After release the codec's errors are expected and not reported.
            if (running) {
                callback.invoke("encoder " + e.getClass().getSimpleName());
            }
        }
    }

    private void draw() {
        Canvas canvas = surface.lockHardwareCanvas();
        try {
            canvas.drawColor(0xFF101418);
            String text = sink.statusText;
            int textWidth = width * 4 / 5;
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            canvas.save();
            canvas.translate((width - textWidth) / 2f, (height - layout.getHeight()) / 2f);
            layout.draw(canvas);
            canvas.restore();
            // Touches of the last two seconds, fading with age; a press is drawn larger.
            long now = System.currentTimeMillis();
            synchronized (sink.samples) {
                for (TouchSample sample : sink.samples.items) {
                    long age = now - sample.time;
                    if (age < 2000) {
                        touchPaint.setAlpha((int) (255 - age * 255 / 2000));
                        canvas.drawCircle(sample.x, sample.y, sample.down ? height / 16f : height / 28f, touchPaint);
                    }
                }
            }
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    private void setParameter(String key, int value) {
        Bundle params = new Bundle();
        params.putInt(key, value);
        codec.setParameters(params);
    }

    public void setBitrate(int bitrate) {
        setParameter(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
    }

    /**
     * Stops handing out what is queued: the car (re)starting its video gets the codec config and
     * then a fresh key frame, not frames that depend on ones it never saw.
     */
    public void stop() {
        outputQueue.clear();
        setParameter(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
    }

    public void release() {
        running = false;
        try {
            if (thread != null) {
                thread.join(500L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Each step on its own, so a failing stop still lets the rest run.
        try {
            codec.stop();
        } catch (Throwable ignored) {
        }
        try {
            codec.release();
        } catch (Throwable ignored) {
        }
        if (surface != null) {
            surface.release();
        }
    }
}
