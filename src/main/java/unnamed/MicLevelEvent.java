package unnamed;

/** A ControlEvent; with kind 0 it stores the microphone level. */
public final class MicLevelEvent extends ControlEvent {
    public MicLevelEvent(int level, int kind) {
        super(level, kind);
    }
}
