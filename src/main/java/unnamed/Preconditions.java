package unnamed;

/** Theme, state and delegate helpers, and the stored video quality. */
public final class Preconditions {
}
