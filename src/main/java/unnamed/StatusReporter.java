package unnamed;

/** Takes the session's stage ("handshake", "opening channels", "video") as its one argument. */
public interface StatusReporter extends Function1 {
    default void report(String stage) {
        invoke(stage);
    }
}
