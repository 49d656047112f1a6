package unnamed;

import kotlin.jvm.functions.Function1;

// Kind 0 stores the value as the microphone level; any other kind as the car's frame rate.
public class ControlEvent implements Function1 {
    public final int value;
    public final int kind;

    public ControlEvent(int value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object p1) {
        Snapshot it = (Snapshot) p1;
        Checks.checkNotNullParameter(it, "it");
        if (this.kind == 0) {
            return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, null, this.value, null, 6291455);
        }
        return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, this.value, null, null, null, 0, null, 8257535);
    }
}
