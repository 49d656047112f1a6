/*
 * Read-only iterator over first, first+step and so on, ending at last. It counts up for a positive
 * step and down otherwise. more says whether a value remains, and next holds the value to return.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;

    public final int last;

    public boolean more;

    public int next;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean hasElements = true;
        // A step pointing the wrong way yields nothing. For example, first 5, last 2, step 1 sets
        // more to false, so nextInt throws at once.
        if (step > 0 ? first > last : first < last) {
            hasElements = false;
        }
        this.more = hasElements;
        this.next = hasElements ? first : last;
    }

    public final int nextInt() {
        int value = this.next;
        // Reaching last ends the run. That call returns last and clears more, and any later call
        // throws.
        if (value == this.last) {
            if (!this.more) {
                throw new NoSuchElementException();
            }
            this.more = false;
        } else {
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public final boolean hasNext() {
        return this.more;
    }

    @Override
    public final Object next() {
        return this.nextInt();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

}
