package unnamed;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * Set held in one array, the first size slots in use, in insertion order. Lookups scan the array.
 */
public final class CompactArraySet extends AbstractSet {
    public Object[] array = new Object[4];
    public int size;

    public int indexOf(Object value) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean contains(Object value) {
        return indexOf(value) >= 0;
    }

    @Override
    public boolean add(Object value) {
        if (indexOf(value) >= 0) {
            return false;
        }
        if (size == array.length) {
            array = Arrays.copyOf(array, size << 1);
        }
        array[size++] = value;
        return true;
    }

    /** Removes the element at index, moving the later ones down; returns it. */
    public Object removeAt(int index) {
        Object old = array[index];
        System.arraycopy(array, index + 1, array, index, size - index - 1);
        array[--size] = null;
        return old;
    }

    @Override
    public boolean remove(Object value) {
        int index = indexOf(value);
        if (index < 0) {
            return false;
        }
        removeAt(index);
        return true;
    }

    @Override
    public void clear() {
        Arrays.fill(array, 0, size, null);
        size = 0;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            int next;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public Object next() {
                return array[next++];
            }

            @Override
            public void remove() {
                removeAt(--next);
            }
        };
    }
}
