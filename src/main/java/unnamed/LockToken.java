package unnamed;

/** A marker object, made where a lazy value is set up. */
public final class LockToken {
}
