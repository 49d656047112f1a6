/*
 * Pairs a fixed key and value as a read-only Map.Entry. Its next and prev links stay mutable so
 * the entry can sit in a doubly linked chain. Equality and hashing use both the key and the value.
 */
package unnamed;

import java.util.Map;

// Immutable map entry that is also a node of a doubly linked chain
public final class ChainedEntry implements Map.Entry {
    public final Object key;
    public final Object value;
    public ChainedEntry next;
    public ChainedEntry prev;

    @Override
    public final Object setValue(final Object o) {
        // The value field is final, so every setValue call throws.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final int hashCode() {
        // XOR of both hashes keeps hashCode consistent with equals. A null key or value throws
        // NullPointerException here.
        return this.key.hashCode() ^ this.value.hashCode();
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final String toString() {
        return new StringBuilder().append(this.key).append('=').append(this.value).toString();
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ChainedEntry)) {
            return false;
        }
        final ChainedEntry chainedEntry = (ChainedEntry)o;
        // Only another ChainedEntry with an equal key and an equal value matches. The prev and
        // next links play no part.
        return this.key.equals(chainedEntry.key) && this.value.equals(chainedEntry.value);
    }

    public ChainedEntry(final Object key, final Object value) {
        super();
        this.key = key;
        this.value = value;
    }
}
