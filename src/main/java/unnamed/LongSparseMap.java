/*
 * Map from long keys to objects held in two parallel arrays, with keys kept in ascending order in
 * keys[0..size) and found by binary search. A slot holding the DELETED marker counts as empty: get
 * ignores it and put may reuse it. needsCleanup says gc is due; size, valueAt and toString run gc
 * before reading, and put runs it before it would grow the arrays.
 */
package unnamed;

public final class LongSparseMap implements Cloneable {
    public static final Object DELETED = new Object();
    public boolean needsCleanup = false;
    public long[] keys;
    public Object[] values;
    public int size;

    /**
     * Initial capacity is the smallest (1 << i) - 12 that holds at least 80 bytes. i = 7 gives
     * 116, and 116 / 8 = 14 slots.
     */
    public LongSparseMap() {
        int byteSize = 80;
        for (int i = 4; i < 32; ++i) {
            final int candidate = (1 << i) - 12;
            if (80 <= candidate) {
                byteSize = candidate;
                break;
            }
        }
        final int size = byteSize / 8;
        this.keys = new long[size];
        this.values = new Object[size];
    }

    /**
     * Values are nulled so the map no longer holds references to them. Keys are left in place,
     * because size bounds every search and read.
     */
    public final void clear() {
        final int mSize = this.size;
        final Object[] mValues = this.values;
        for (int i = 0; i < mSize; ++i) {
            mValues[i] = null;
        }
        this.size = 0;
        this.needsCleanup = false;
    }

    @Override
    public final LongSparseMap clone() {
        try {
            // super.clone copies fields shallowly, so both arrays are cloned to keep later puts on
            // either map from changing the other. The stored values themselves are shared between
            // the two maps.
            final LongSparseMap result = (LongSparseMap) super.clone();
            result.keys = this.keys.clone();
            result.values = this.values.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Moves live entries to the front in their existing order, so the keys stay sorted; j counts
     * the survivors, and vacated value slots are nulled. Example: values [A, DELETED, B] with size
     * 3 become [A, B, null] with size 2.
     */
    public final void gc() {
        final int mSize = this.size;
        int j = 0;
        final long[] mKeys = this.keys;
        final Object[] mValues = this.values;
        for (int i = 0; i < mSize; ++i) {
            final Object val = mValues[i];
            if (val != DELETED) {
                if (i != j) {
                    mKeys[j] = mKeys[i];
                    mValues[j] = val;
                    mValues[i] = null;
                }
                ++j;
            }
        }
        this.needsCleanup = false;
        this.size = j;
    }

    public final Object get(final long key, final Long valueIfKeyNotFound) {
        // The result is the key's index, or a negative value when the key is absent; put uses the
        // complement of that negative value as the insertion point.
        final int i = Checks.binarySearch(this.keys, this.size, key);
        if (i < 0 || this.values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return this.values[i];
        }
    }

    public final void put(final long key, final Object value) {
        final int i = Checks.binarySearch(this.keys, this.size, key);
        if (i >= 0) {
            this.values[i] = value;
        } else {
            // ~i gives the insertion point. If that slot holds DELETED, the keys on either side
            // already bracket the new key, so it can reuse the slot without shifting anything.
            int insertionIndex = ~i;
            int workingIndex = insertionIndex;
            if (insertionIndex < this.size) {
                if (this.values[insertionIndex] == LongSparseMap.DELETED) {
                    this.keys[insertionIndex] = key;
                    this.values[insertionIndex] = value;
                    return;
                }
            }
            // Compaction runs only when the arrays are full and needsCleanup is set. The insertion
            // point is searched again afterwards because entries have moved.
            if (this.needsCleanup && this.size >= this.keys.length) {
                this.gc();
                workingIndex = ~Checks.binarySearch(this.keys, this.size, key);
            }
            if (this.size >= this.keys.length) {
                // The new capacity is (size + 1) * 8 bytes, rounded up to the next (1 << n) - 12
                // and divided by 8. Example: size 14 needs 120 bytes, the next step is 244, giving
                // 30 slots.
                int byteSize = (this.size + 1) * 8;
                for (int n = 4; n < 32; ++n) {
                    final int candidate = (1 << n) - 12;
                    if (byteSize <= candidate) {
                        byteSize = candidate;
                        break;
                    }
                }
                final int newKeySize = byteSize / 8;
                final long[] newKeys = new long[newKeySize];
                final Object[] newValues = new Object[newKeySize];
                final long[] keys = this.keys;
                System.arraycopy(keys, 0, newKeys, 0, keys.length);
                final Object[] values = this.values;
                System.arraycopy(values, 0, newValues, 0, values.length);
                this.keys = newKeys;
                this.values = newValues;
            }
            // Entries from workingIndex onward shift one place right to open the slot, which keeps
            // the keys in order.
            final int tailLength = this.size - workingIndex;
            if (tailLength != 0) {
                System.arraycopy(this.keys, workingIndex, this.keys, workingIndex + 1, tailLength);
                System.arraycopy(this.values, workingIndex, this.values, workingIndex + 1, this.size - workingIndex);
            }
            this.keys[workingIndex] = key;
            this.values[workingIndex] = value;
            ++this.size;
        }
    }

    public final int size() {
        if (this.needsCleanup) {
            this.gc();
        }
        return this.size;
    }

    /**
     * index is a position in the compacted arrays and is valid from 0 to size() - 1.
     */
    public final Object valueAt(final int index) {
        if (this.needsCleanup) {
            this.gc();
        }
        return this.values[index];
    }

    @Override
    public final String toString() {
        // size() compacts first, so the loop below walks only live entries. Output looks like
        // {3=a, 7=b}, and a value that is this map prints as "(this Map)" instead of recursing
        // into itself.
        if (this.size() <= 0) {
            return "{}";
        } else {
            final StringBuilder buffer = new StringBuilder(this.size * 28);
            buffer.append('{');
            int i = 0;
            while (i < this.size) {
                if (i > 0) {
                    buffer.append(", ");
                }
                if (this.needsCleanup) {
                    this.gc();
                }
                final long key = this.keys[i];
                buffer.append(key);
                buffer.append('=');
                final Object value = this.valueAt(i);
                if (value != this) {
                    buffer.append(value);
                } else {
                    buffer.append("(this Map)");
                }
                ++i;
            }
            buffer.append('}');
            return buffer.toString();
        }
    }
}
