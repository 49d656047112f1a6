/*
 * Works as a Function1 over Snapshot: invoke casts its argument, lets Checks reject a null one,
 * and builds the result with Snapshot.copy.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

// Copies the streamer's encoder rebuild count into the snapshot.
public final class StreamerUpdate implements Function1 {
    public final VideoStreamer streamer;
    public final int kind;

    public StreamerUpdate(VideoStreamer streamer, int kind) {
        this.streamer = streamer;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object p1) {
        Snapshot it = (Snapshot) p1;
        Checks.checkNotNullParameter(it, "it");
        // The count is read from the streamer at each call, not when this object is made.
        return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, this.streamer.rebuildCount, 0, null, null, null, 0, null, 8323071);
    }
}
