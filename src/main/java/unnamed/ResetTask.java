package unnamed;

/** Undoes what was set up on owner's end icon when release() runs. */
public abstract class ResetTask {
    public final EndIconOwner owner;

    public ResetTask(EndIconOwner owner) {
        this.owner = owner;
    }

    public abstract void release();
}
