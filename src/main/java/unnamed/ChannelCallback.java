package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Writes a service's part of a channel descriptor from the profile: kind 0 the video output, kind 1 the touch screen. */
public final class ChannelCallback implements Function1 {
    public final VideoConfig profile;
    public final int kind;

    public ChannelCallback(VideoConfig profile, int kind) {
        this.profile = profile;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object arg) {
        ProtoWriter msg = (ProtoWriter) arg;
        ProtoWriter inner = new ProtoWriter();
        if (kind == 0) {
            // H.264; video size code, 30 fps (code 2), no margins, density
            msg.writeVarint(1, 3);
            inner.writeVarint(1, profile.code);
            inner.writeVarint(2, 2);
            inner.writeVarint(3, 0);
            inner.writeVarint(4, 0);
            inner.writeVarint(5, profile.density);
            msg.writeMessage(4, inner.toByteArray());
        } else {
            inner.writeVarint(1, profile.touchWidth);
            inner.writeVarint(2, profile.touchHeight);
            msg.writeMessage(2, inner.toByteArray());
        }
        return Unit.INSTANCE;
    }
}
