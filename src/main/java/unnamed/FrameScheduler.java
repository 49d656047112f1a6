package unnamed;

/** Frame request statistics of the video channel, counted per window, and the bitrate chosen from them. */
public final class FrameScheduler {
    public final VideoStreamer owner;
    public int requests, answered, bitrate, streak;
    public long totalWait;
    public long windowStart = System.currentTimeMillis();

    public FrameScheduler(VideoStreamer owner) {
        this.owner = owner;
    }
}
