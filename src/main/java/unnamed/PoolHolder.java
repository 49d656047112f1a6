/*
 * Hands out holders of an int size, reusing one from the shared POOL when acquire yields one and
 * allocating a new one otherwise.
 */
package unnamed;

public final class PoolHolder {
    public static final ObjectPool POOL;
    public int size;

    static {
        POOL = new ObjectPool(20);
    }

    public static final PoolHolder obtain() {
        final PoolHolder poolHolder = (PoolHolder) PoolHolder.POOL.acquire();
        return (poolHolder != null) ? poolHolder : new PoolHolder();
    }
}
