/*
 * Each iterator call asks source for a new iterator, so this sequence can be walked as many times
 * as source can.
 */
package unnamed;

import java.util.Iterator;
import kotlin.sequences.Sequence;

/** Hands on another Sequence's values unchanged. */
public final class WrappedSequence implements Sequence {
    public final Sequence source;

    public WrappedSequence(Sequence source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
