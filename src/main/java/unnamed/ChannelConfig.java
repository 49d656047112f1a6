package unnamed;

/** One audio output channel: its id, Android Auto stream type (1 guidance, 2 system, 3 media) and PCM format. */
public final class ChannelConfig {
    public final int channelId;
    public final int streamType;
    public final int sampleRate;
    public final int channelCount;

    public ChannelConfig(int channelId, int streamType, int sampleRate, int channelCount) {
        this.channelId = channelId;
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }
}
