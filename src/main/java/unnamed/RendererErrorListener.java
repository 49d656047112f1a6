package unnamed;

import kotlin.Unit;

/**
 * The renderer's error listener: like the encoder's, it rebuilds the encoder (kind 1), but only for
 * a failure on the current encoder's surface.
 */
public final class RendererErrorListener extends EncoderCallback {
    public final int kind;

    public RendererErrorListener(VideoStreamer streamer, int kind) {
        super(streamer);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object reason) {
        VideoEncoder current = streamer.encoder;
        StreamDecoder decoder = streamer.pipeline;
        // A surface released by a rebuild whose new surface the GL thread has not attached yet
        // starts no further rebuild.
        if (current == null || decoder == null || decoder.renderer.attached != current.surface) {
            return Unit.INSTANCE;
        }
        return super.invoke(reason);
    }
}
