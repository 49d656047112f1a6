package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * Kind 0 watches the Android Auto route once the car's video channel is open: when Android Auto
 * has not started its video within 20 s, the state says "stuck" (once).
 */
public final class WatchdogTask implements Function0 {
    public final VideoStreamer session;
    public final int kind;

    public WatchdogTask(VideoStreamer session, int kind) {
        super();
        this.session = session;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        long since = System.currentTimeMillis();
        try {
            while (session.active) {
                Thread.sleep(1000L);
                String stage = AppStorage.INSTANCE.getSnapshot().aaState;
                boolean starting = stage.equals("connecting") || stage.equals("handshake") || stage.equals("opening channels");
                if (!session.streamReady || !starting) {
                    since = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - since >= 20_000L) {
                    AppStorage.INSTANCE.log("Android Auto stuck at " + stage + " for 20 s");
                    AppStorage.INSTANCE.post(new ValueReducer("stuck", 1));
                    break;
                }
            }
        } catch (InterruptedException ignored) {
            // Ends the watch.
        }
        return kotlin.Unit.INSTANCE;
    }
}
