/*
 * Holds a lock plus pending and cache slots; the no-argument constructor starts both slots at the
 * shared UNINITIALIZED sentinel, while the other stores only the lock.
 */
package unnamed;

public class LazyValue {
    public static final Object UNINITIALIZED = new Object();

    public final Object lock;
    public volatile Object pending;
    public volatile Object cache;

    public LazyValue() {
        this.lock = new Object();
        new LockToken();
        Object obj = UNINITIALIZED;
        this.pending = obj;
        this.cache = obj;
    }

    public LazyValue(BlockFactory blockFactory) {
        this.lock = blockFactory;
    }
}
