package unnamed;

/**
 * Kind 0, posted 30 minutes after a "limited" token: the trial limit is reached, so Android Auto
 * is closed, with the scaler's decoder and GL threads, and the car gets the Mivevex screen with the
 * reason.
 */
public final class StreamerTask implements Runnable {
    public final int kind;
    public final VideoStreamer owner;

    public StreamerTask(int kind, VideoStreamer owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        AppStorage.INSTANCE.log("trial limit reached, Android Auto stopped");
        AppStorage.INSTANCE.post(StateReducer.LIMIT_REACHED);
        owner.frameSink.statusText = "Trial limit reached. Enter a key in Mivevex to drive without the 30 minute limit.";
        AndroidAutoSession session = owner.connection;
        owner.connection = null;
        owner.streamReady = false;
        if (session != null) {
            session.close();
        }
        StreamDecoder decoder = owner.pipeline;
        if (decoder != null) {
            decoder.release();
        }
        owner.pipeline = null;
        // The rebuild may wait for the encoder, so it runs off the main thread.
        new Thread(() -> owner.rebuildEncoder("trial limit"), "mivevex-limit").start();
    }
}
