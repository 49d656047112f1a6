package unnamed;

/** A failed result: holds what was thrown in place of the value. */
public final class ErrorResult {
    public final Throwable exception;

    public ErrorResult(Throwable exception) {
        this.exception = exception;
    }
}
