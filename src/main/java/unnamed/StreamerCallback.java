package unnamed;

/** The streamer's callback object; it holds only its streamer. */
public final class StreamerCallback {
    public final VideoStreamer owner;

    public StreamerCallback(VideoStreamer owner) {
        this.owner = owner;
    }
}
