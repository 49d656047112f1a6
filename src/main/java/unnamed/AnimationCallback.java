package unnamed;

/**
 * Runs its action once when an animation ends; the listener then detaches itself.
 */
public final class AnimationCallback {
    public Runnable action;

    public AnimationCallback(Runnable action) {
        this.action = action;
    }

    public void finish() {
        Runnable action = this.action;
        this.action = null;
        if (action != null) {
            action.run();
        }
    }
}
