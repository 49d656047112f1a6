package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Writes one touch: the pointer (x, y, id), the pointer index 0 and the action (0 down, 1 up, 2 move). */
public final class InputEvent implements Function1 {
    public final int action;
    public final int x;
    public final int y;
    public final int pointerId;

    public InputEvent(int action, int x, int y, int pointerId) {
        this.action = action;
        this.x = x;
        this.y = y;
        this.pointerId = pointerId;
    }

    @Override
    public Object invoke(Object arg) {
        ProtoWriter msg = (ProtoWriter) arg;
        ProtoWriter pointer = new ProtoWriter();
        pointer.writeVarint(1, x);
        pointer.writeVarint(2, y);
        pointer.writeVarint(3, pointerId);
        msg.writeMessage(1, pointer.toByteArray());
        msg.writeVarint(2, 0);
        msg.writeVarint(3, action);
        return Unit.INSTANCE;
    }
}
