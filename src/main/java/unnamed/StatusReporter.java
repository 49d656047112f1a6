package unnamed;

import kotlin.jvm.functions.Function1;

/** Takes the session's stage ("handshake", "opening channels", "video") as its one argument. */
public interface StatusReporter extends Function1<Object, Object> {
    default void report(String stage) {
        invoke(stage);
    }
}
