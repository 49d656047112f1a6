package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Told by a failing encoder (or renderer) why; rebuilds the streamer's encoder off that thread. */
public class EncoderCallback implements Function1 {
    public final VideoStreamer streamer;

    public EncoderCallback(VideoStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public Object invoke(Object reason) {
        // Its own thread: the rebuild releases the failing encoder, which waits for that encoder's
        // thread to end.
        new Thread(() -> streamer.rebuildEncoder((String) reason), "mivevex-rebuild").start();
        return Unit.INSTANCE;
    }
}
