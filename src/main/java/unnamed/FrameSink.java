package unnamed;

/** What the Mivevex screen shows: a status text and the recent touches, drawn by VideoEncoder. */
public final class FrameSink {
    public volatile String statusText = "";
    public final SampleWindow samples = new SampleWindow();
}
