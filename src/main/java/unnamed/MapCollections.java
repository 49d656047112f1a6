/*
 * Puts one index-based interface over either a CompactArrayMap (kind 0) or a CompactArraySet (any
 * other kind); every operation switches on kind and casts delegate. The map's backing array
 * interleaves entries, with key i at 2i and its value at 2i+1, while the set's array holds its
 * elements directly. For a set, value operations either reuse the elements, drop the value, or
 * throw UnsupportedOperationException. Static helpers add set equality and key retention over
 * plain Java collections.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapCollections {
    public MapSetView entrySet;
    public MapSetView keySet;
    public MapValuesView values;
    // 0: backed by a map, otherwise by a set
    public final int kind;
    /**
     * Cast on every call, so its type must match kind or a ClassCastException follows.
     */
    public final Object delegate;

    public MapCollections(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    // Set equality check.
    public static boolean setEquals(Set set, Object obj) {
        if (set == obj) {
            return true;
        }
        if (obj instanceof Set) {
            Set other = (Set) obj;
            try {
                // Equal size plus containsAll means the two sets are equal. A ClassCastException
                // or NullPointerException from either set counts as not equal.
                return set.size() == other.size() && set.containsAll(other);
            } catch (ClassCastException | NullPointerException ignored) {
                return false;
            }
        }
        return false;
    }

    // Keeps only the keys contained in the collection; returns whether the map changed.
    public static boolean retainAllKeys(Map map, Collection collection) {
        int size = map.size();
        // Removing through the key-set iterator deletes the map entry during iteration without a
        // concurrent modification error.
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            if (!collection.contains(it.next())) {
                it.remove();
            }
        }
        // A change is detected by size. Example: with 5 keys, 2 of them absent from the
        // collection, 3 remain and the result is true.
        return size != map.size();
    }

    // clear
    public final void clear() {
        switch (this.kind) {
            case 0:
                ((CompactArrayMap) this.delegate).clear();
                break;
            default:
                ((CompactArraySet) this.delegate).clear();
                break;
        }
    }

    // element at index; offset 0 selects the key, 1 the value
    public final Object elementAt(int index, int offset) {
        switch (this.kind) {
            case 0:
                // Example: index 3 with offset 1 reads array[7], the fourth value.
                return ((CompactArrayMap) this.delegate).array[(index << 1) + offset];
            default:
                // The offset is ignored for a set.
                return ((CompactArraySet) this.delegate).array[index];
        }
    }

    public final Map asMap() {
        switch (this.kind) {
            case 0:
                return (CompactArrayMap) this.delegate;
            default:
                throw new UnsupportedOperationException("not a map");
        }
    }

    // size
    public final int size() {
        switch (this.kind) {
            case 0:
                return ((CompactArrayMap) this.delegate).size;
            default:
                return ((CompactArraySet) this.delegate).size;
        }
    }

    // index of key
    public final int indexOfKey(Object obj) {
        switch (this.kind) {
            case 0:
                return ((CompactArrayMap) this.delegate).indexOfKey(obj);
            default:
                // Sets have no separate values, so both lookups search the elements.
                return ((CompactArraySet) this.delegate).indexOf(obj);
        }
    }

    // index of value
    public final int indexOfValue(Object obj) {
        switch (this.kind) {
            case 0:
                return ((CompactArrayMap) this.delegate).indexOfValue(obj);
            default:
                return ((CompactArraySet) this.delegate).indexOf(obj);
        }
    }

    // put
    public final void put(Object key, Object value) {
        switch (this.kind) {
            case 0:
                ((CompactArrayMap) this.delegate).put(key, value);
                break;
            default:
                ((CompactArraySet) this.delegate).add(key);
                break;
        }
    }

    // remove at index
    public final void removeAt(int index) {
        switch (this.kind) {
            case 0:
                ((CompactArrayMap) this.delegate).removeAt(index);
                break;
            default:
                ((CompactArraySet) this.delegate).removeAt(index);
                break;
        }
    }

    // set value at index, returning the old value
    public final Object setValueAt(int index, Object value) {
        switch (this.kind) {
            case 0:
                // Example: index 2 overwrites array[5] in place.
                int position = (index << 1) + 1;
                Object[] array = ((CompactArrayMap) this.delegate).array;
                Object old = array[position];
                array[position] = value;
                return old;
            default:
                throw new UnsupportedOperationException("not a map");
        }
    }

    // copies the keys or values into the array
    public final Object[] toArray(Object[] array, int offset) {
        int size = size();
        if (array.length < size) {
            // An array that is too small is replaced by a new one of the same component type,
            // exactly size long.
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = elementAt(index, offset);
        }
        if (array.length > size) {
            // When the array is longer, a null after the last element marks the end. Example: 2
            // items into an array of length 5 fill slots 0 and 1, set slot 2 to null, and leave
            // slots 3 and 4 as they were.
            array[size] = null;
        }
        return array;
    }
}
