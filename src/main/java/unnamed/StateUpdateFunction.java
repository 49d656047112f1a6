/*
 * A single Function1 whose behaviour is picked by kind, each kind applying the captured payload to
 * the argument. Most kinds take a Snapshot and return a new one built by Snapshot.copy with a few
 * fields changed. Kind 0 writes an audio channel description into a ProtoWriter. Kind 2 sends one
 * timestamped PCM frame over the session transport. Kind 3 formats a collection element.
 */
package unnamed;

import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class StateUpdateFunction implements Function1 {
    public final int kind;
    public final Object payload;

    public StateUpdateFunction(int kind, Object payload) {
        super();
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                ProtoWriter msg = (ProtoWriter) arg;
                // Field 1 is set to 1 and field 2 to the stream type; field 3 is a nested message
                // holding the sample rate, a constant 16 and the channel count.
                msg.writeVarint(1, 1);
                ChannelConfig config = (ChannelConfig) payload;
                msg.writeVarint(2, config.streamType);
                ProtoWriter inner = new ProtoWriter();
                inner.writeVarint(1, config.sampleRate);
                inner.writeVarint(2, 16);
                inner.writeVarint(3, config.channelCount);
                msg.writeMessage(3, inner.toByteArray());
                return Unit.INSTANCE;
            case 1:
                Snapshot it = (Snapshot) arg;
                // The route label is "Car Bluetooth" when an AudioDeviceInfo payload is present,
                // otherwise "Phone speaker".
                return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0, 0, 0, 0, null, 0, 0,
                    null, (AudioDeviceInfo) payload != null ? "Car Bluetooth" : "Phone speaker",
                    null, 0, null, 7864319);
            case 2:
                byte[] pcm = (byte[]) arg;
                AndroidAutoSession session = (AndroidAutoSession) payload;
                // Frames go out only while the session runs; with 9 or more unacknowledged frames
                // this frame is dropped and counted instead of queued.
                if (session.running) {
                    if (session.pendingAcks.get() > 8) {
                        session.framesDropped += 1;
                    } else {
                        long elapsedMicros = (System.nanoTime() - session.startNanos) / 1000;
                        try {
                            // 8-byte big-endian timestamp in front of the PCM data
                            byte[] timestamp = new byte[8];
                            // Fills from the last byte backwards, low byte first, so 258
                            // microseconds (0x102) becomes 0,0,0,0,0,0,1,2.
                            for (int index = 7; -1 < index; index--) {
                                timestamp[index] = (byte) (int) (0xffL & elapsedMicros);
                                elapsedMicros >>>= 8;
                            }
                            FramedTlsSocket transport = session.transport;
                            FramedTlsSocket.sendFrame(transport, 7, 0, ArraysKt.plus(timestamp, pcm), 8);
                            // Both counters rise only after sendFrame returns; a throw is
                            // swallowed, so the frame is lost and the counters stay unchanged.
                            session.pendingAcks.incrementAndGet();
                            session.framesSent += 1;
                        } catch (Throwable ignored) {
                        }
                    }
                }
                return Unit.INSTANCE;
            case 3:
                // Identity check prints the collection itself as "(this Collection)" rather than
                // recursing into its own string form.
                return arg == payload ? "(this Collection)" : String.valueOf(arg);
            case 4:
                Snapshot it4 = (Snapshot) arg;
                ScreenConfig size = (ScreenConfig) payload;
                int w = size.width, h = size.height;
                // The first size is the raw one; the second rounds each side down to a multiple of
                // 16, so 1080x2340 gives "1072x2336".
                return Snapshot.copy(it4, null, null, null, null, null, null, w + "x" + h,
                    (size.width & ~15) + "x" + (h & ~15), size.orientation == 0, 0, 0, 0, 0, null, 0, 0, null, null,
                    null, 0, null, 8387711);
            case 5:
                Snapshot it5 = (Snapshot) arg;
                String address = ((ConnectedDevice) payload).address;
                Collection channels = it5.channels;
                // A new list leaves the previous snapshot's channels untouched; capacity size plus
                // one fits the added address.
                ArrayList list = new ArrayList<>(channels.size() + 1);
                list.addAll(channels);
                list.add(address);
                return Snapshot.copy(it5, null, null, null, null, null, list,
                    null, null, false, 0, 0, 0, 0, null, 0, 0, null, null, null, 0, null, 8388543);
            case 6:
                Snapshot it6 = (Snapshot) arg;
                // Each call counts one request and exactly one of sent or empty: a null payload
                // turns 10 requests, 7 sent, 3 empty into 11, 7, 4.
                long requests = it6.frameRequests + 1;
                long sent = it6.framesSent + (((byte[]) payload != null) ? 1 : 0);
                long empty = it6.emptyReplies + (((byte[]) payload == null) ? 1 : 0);
                return Snapshot.copy(it6, null, null, null, null, null, null, null, null, false, sent,
                    requests, empty, 0, null, 0, 0, null, null, null, 0, null, 8374271);
            case 7:
                Snapshot it7 = (Snapshot) arg;
                Throwable t = (Exception) payload;
                String message = t.getMessage();
                // Ends the phase with the exception message, falling back to the class's simple
                // name when the message is null.
                return Snapshot.copy(it7, AppPhase.ENDED, null, null, null, null, null, null, null,
                    false, 0, 0, 0, 0, null, 0, 0, null, null, null, 0,
                    message == null ? t.getClass().getSimpleName() : message, 4194302);
            default:
                Snapshot it8 = (Snapshot) arg;
                // Increments the touch count and records the latest point as "x,y".
                long touches = it8.touches + 1;
                TouchEvent point = (TouchEvent) payload;
                return Snapshot.copy(it8, null, null, null, null, null, null, null, null, false, 0,
                    0, 0, touches, point.x + "," + point.y, 0, 0, null, null, null, 0, null, 8339455);
        }
    }
}
