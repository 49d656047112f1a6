package unnamed;

/** The same text joining as EventDispatcher. */
public final class Texts extends EventDispatcher {
}
