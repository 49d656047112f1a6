/*
 * Takes one iterator from the sequence when built and forwards hasNext and next to it; remove
 * keeps Iterator's default, which throws.
 */
package unnamed;

import java.util.Iterator;

/** The iterator of a WrappedSequence. */
public final class WrappedSequenceIterator implements Iterator {
    public final Iterator source;

    public WrappedSequenceIterator(WrappedSequence sequence) {
        this.source = sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public Object next() {
        return source.next();
    }
}
