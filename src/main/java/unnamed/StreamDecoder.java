package unnamed;

import android.view.Surface;

/**
 * Decodes Android Auto's H.264 frames from a FrameQueue into a GlRenderer, which scales them onto
 * the output surface (the encoder's). The decoding runs on its own thread (MediaWorker kind 0).
 */
public final class StreamDecoder {
    public final FrameQueue frameQueue;
    public final VideoConfig config;
    public final GlRenderer renderer;
    public volatile boolean running = true;
    private final Thread thread;

    public StreamDecoder(FrameQueue frameQueue, VideoConfig config, Surface output) {
        this.frameQueue = frameQueue;
        this.config = config;
        renderer = new GlRenderer(config.width, config.height, output);
        thread = new Thread(() -> new MediaWorker(0, this).invoke(), "mivevex-decoder");
        // Started from the GL thread, after the renderer's set-up made the input surface.
        renderer.handler.post(thread::start);
    }

    /** The NAL unit type after the leading start code (00 00 01 or 00 00 00 01); 7 is an SPS. */
    public static int nalType(byte[] frame) {
        int index = frame.length > 2 && frame[2] == 1 ? 3 : 4;
        return frame.length > index ? frame[index] & 0x1f : -1;
    }

    public void release() {
        running = false;
        try {
            thread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        renderer.release();
    }
}
