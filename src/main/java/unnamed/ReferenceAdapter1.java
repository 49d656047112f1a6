package unnamed;

import kotlin.jvm.functions.Function1;
import my.mivevex.link.AdbStream;

/**
 * A reference to a one-argument method of receiver: kind 0 is AppStorage.log(String), kind 1 is
 * VideoStreamer.onStream(AdbStream). Owner, name and signature say which method is meant.
 */
public final class ReferenceAdapter1 implements Function1 {
    public final Object receiver;
    public final int kind;

    public ReferenceAdapter1(int arity, Object receiver, Class owner, String name, String signature, int kind) {
        super();
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object arg) {
        if (kind == 0) {
            ((AppStorage) receiver).log((String) arg);
        } else {
            ((VideoStreamer) receiver).onStream((AdbStream) arg);
        }
        return kotlin.Unit.INSTANCE;
    }
}
