package unnamed;

import java.util.Iterator;
import kotlin.sequences.Sequence;

/** kind 1: the values of an iterator, as a Sequence. */
public final class IteratorSequence implements Sequence {
    public final int kind;
    public final Iterator source;

    public IteratorSequence(int kind, Iterator source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source;
    }
}
