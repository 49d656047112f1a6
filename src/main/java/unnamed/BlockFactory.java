package unnamed;

/** The object a LazyValue can take as its lock. */
public final class BlockFactory {
}
