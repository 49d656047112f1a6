package unnamed;

/**
 * Told the Android Auto session's stage, next to StateReducer.LOG_MESSAGE. Kind 1: once video
 * runs, the phase is VIDEO.
 */
public final class SessionCallback implements StatusReporter {
    public final VideoStreamer owner;
    public final int kind;

    public SessionCallback(VideoStreamer owner, int kind) {
        super();
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object stage) {
        if ("video".equals(stage)) {
            AppStorage.INSTANCE.post(StateReducer.VIDEO_CHANNEL_OPEN);
        }
        return kotlin.Unit.INSTANCE;
    }
}
