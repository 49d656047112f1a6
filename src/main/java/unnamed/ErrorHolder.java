package unnamed;

/** A mutable slot for a throwable caught on another thread. */
public final class ErrorHolder {
    public Throwable error;
}
