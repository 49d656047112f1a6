package unnamed;

/** A channel the app does not serve: MediaWorker kind 2 logs its id and closes it. */
public abstract class ChannelHandler {
    public final int channelId;

    protected ChannelHandler(int channelId) {
        this.channelId = channelId;
    }

    public abstract void close();
}
