package unnamed;

/** Parent of the per-index ScrollStates. */
public interface ScrollContainer {
}
