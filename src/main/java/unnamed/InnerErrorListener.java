package unnamed;

/** The renderer's error listener: like the encoder's, it rebuilds the encoder (kind 1). */
public final class InnerErrorListener extends EncoderCallback {
    public final int kind;

    public InnerErrorListener(VideoStreamer streamer, int kind) {
        super(streamer);
        this.kind = kind;
    }
}
