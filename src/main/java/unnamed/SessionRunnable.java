package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * The body of the "mivevex-aa" thread (kind 1): runs the Android Auto session; when it ends, the
 * log says why and the state says "disconnected" (unless the trial limit closed it).
 */
public final class SessionRunnable implements Function0 {
    public final AndroidAutoSession session;
    public final int kind;

    public SessionRunnable(AndroidAutoSession session, int kind) {
        super();
        this.session = session;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        try {
            session.runSession();
            AppStorage.INSTANCE.log("Android Auto session ended");
        } catch (Throwable t) {
            AppStorage.INSTANCE.log("Android Auto session ended: " + t);
        }
        // A session closed by the trial limit (StreamerTask) keeps the "limit" state.
        if (!"limit".equals(AppStorage.INSTANCE.getSnapshot().aaState)) {
            AppStorage.INSTANCE.post(new ValueReducer("disconnected", 1));
        }
        return kotlin.Unit.INSTANCE;
    }
}
