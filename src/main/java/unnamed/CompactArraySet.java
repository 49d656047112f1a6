package unnamed;

import java.util.Arrays;
import java.util.Objects;

/**
 * Set held in one array, the first size slots in use, in insertion order. Lookups scan the array.
 */
public final class CompactArraySet {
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

    public void clear() {
        Arrays.fill(array, 0, size, null);
        size = 0;
    }
}
