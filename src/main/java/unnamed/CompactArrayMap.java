/*
 * Keeps key-value pairs interleaved in one array and finds them by a linear scan with
 * Objects.equals, so null keys and values match like any other. put appends new pairs at the end
 * and doubles the array when it is full. Removal shifts the later pairs down, so entries keep
 * insertion order. entrySet is a live view over the same array and size, so it sees every change.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * Map held in one array with keys and values interleaved: entry i has its key at slot 2i and its
 * value at 2i+1, the first size entries in use. Lookups scan the array.
 */
public class CompactArrayMap extends AbstractMap {
    /**
     * Eight slots hold four entries before the first growth.
     */
    public Object[] array = new Object[8];
    public int size;

    /**
     * Returns the entry index, not the slot: for index 3, the key sits at slot 6 and the value at
     * slot 7.
     */
    public int indexOfKey(Object key) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(array[i << 1], key)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(array[(i << 1) + 1], value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object get(Object key) {
        int index = indexOfKey(key);
        return index < 0 ? null : array[(index << 1) + 1];
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * An existing key keeps its position and only its value is replaced; null comes back both for
     * a new key and for an old value that was null.
     */
    @Override
    public Object put(Object key, Object value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            Object old = array[(index << 1) + 1];
            array[(index << 1) + 1] = value;
            return old;
        }
        // A full array doubles.
        if (size << 1 == array.length) {
            array = Arrays.copyOf(array, array.length << 1);
        }
        array[size << 1] = key;
        array[(size << 1) + 1] = value;
        size++;
        return null;
    }

    /** Removes entry index, moving the later entries down one place; returns its value. */
    public Object removeAt(int index) {
        Object old = array[(index << 1) + 1];
        // For size 3 and index 0, this copies (3 - 0 - 1) << 1 = 4 slots, from 2..5 down to 0..3.
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        // Nulling the freed last pair drops the map's references to the moved entry's old copy.
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }

    @Override
    public Object remove(Object key) {
        int index = indexOfKey(key);
        return index < 0 ? null : removeAt(index);
    }

    @Override
    public void clear() {
        // Only the used slots are cleared; the capacity stays.
        Arrays.fill(array, 0, size << 1, null);
        size = 0;
    }

    /** A live view: entries write their values through, and the iterator removes from the map. */
    @Override
    public Set entrySet() {
        return new AbstractSet() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public Iterator iterator() {
                return new Iterator() {
                    int next;
                    int last = -1;

                    @Override
                    public boolean hasNext() {
                        return next < size;
                    }

                    @Override
                    public Object next() {
                        // last keeps the index just returned so remove() knows what to delete;
                        // slot is the value slot, and the key is at slot - 1.
                        final int slot = ((last = next++) << 1) + 1;
                        return new SimpleEntry(array[slot - 1], array[slot]) {
                            @Override
                            public Object setValue(Object value) {
                                // Keeps the entry's own copy in step with the array.
                                super.setValue(value);
                                Object old = array[slot];
                                array[slot] = value;
                                return old;
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        removeAt(last);
                        // The following entry has moved down into last, so iteration resumes at
                        // that index.
                        next = last;
                        last = -1;
                    }
                };
            }
        };
    }
}
