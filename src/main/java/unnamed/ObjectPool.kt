/*
 * Keeps objects in a fixed-size array that works as a stack: acquire pops the top slot and release
 * pushes onto it. release first scans the live slots by identity and throws IllegalStateException
 * on a duplicate. It returns false when the array is full. putUnchecked skips that scan and drops
 * the object silently when full. kind only records which constructor ran, and both branches of
 * acquire behave the same.
 */
package unnamed

/**
 * Simple pool of objects backed by a fixed size array.
 */
open class ObjectPool {

    constructor(maxPoolSize: Int) {
        kind = 0
        // A size of zero or less is rejected before any array is made.
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        pool = arrayOfNulls(maxPoolSize)
    }

    constructor() {
        kind = 1
        pool = arrayOfNulls(256)
    }

    /** 0 for a pool sized by the caller, 1 for the pool with 256 slots. */
    @JvmField
    val kind: Int

    /** Our internal pool. */
    @JvmField
    val pool: Array<Any?>

    /** Number of objects in the pool. */
    @JvmField
    var poolSize: Int = 0

    /**
     * For example, with poolSize 3 this returns pool[2], clears that slot so the array stops
     * referencing it, and leaves poolSize at 2. An empty pool gives null.
     */
    fun acquire(): Any? = when (kind) {
        0 ->
            if (poolSize > 0) {
                val top = poolSize - 1
                val instance = pool.get(top)
                pool.set(top, null)
                poolSize = poolSize - 1
                instance
            } else {
                null
            }

        else ->
            if (poolSize > 0) {
                val top = poolSize - 1
                val instance = pool.get(top)
                pool.set(top, null)
                poolSize = poolSize - 1
                instance
            } else {
                null
            }
    }

    fun putUnchecked(instance: Poolable) {
        val count = poolSize
        if (count < pool.size) {
            pool.set(count, instance)
            poolSize = count + 1
        }
    }

    /**
     * The duplicate scan compares with === over poolSize slots, so an equal but distinct object is
     * accepted.
     */
    fun release(instance: Any): Boolean {
        var foundInPool = false
        for (i in 0 until poolSize) {
            if (pool.get(i) === instance) {
                foundInPool = true
                break
            }
        }
        check(!foundInPool) { "Already in the pool!" }

        if (poolSize < pool.size) {
            pool.set(poolSize, instance)
            poolSize = poolSize + 1
            return true
        }
        return false
    }
}
