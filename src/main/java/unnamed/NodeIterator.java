/*
 * Walks ChainedEntry nodes from next to end, with end included. When direction is 0 it steps along
 * prev links, otherwise along next links. remove(entry) moves both cursors off an entry so the
 * walk can carry on past it.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends NodeSet implements Iterator {
    // 0 walks one way along the chain, any other value the opposite way
    public final int direction;
    public ChainedEntry end;
    public ChainedEntry next;

    @Override
    public final void remove(final ChainedEntry entry) {
        // This check runs first so that a sole remaining entry empties the iterator. The checks
        // below then find null cursors and do nothing.
        if (this.end == entry && entry == this.next) {
            this.end = null;
            this.next = null;
        }
        if (this.end == entry) {
            // A removed end moves one step back toward next, which shrinks the range.
            this.end = this.successor(this.end);
        }
        if (this.next == entry) {
            this.next = ((this.next != this.end && this.end != null) ? predecessor((this.next)) : null);
        }
    }

    @Override
    public final boolean hasNext() {
        return this.next != null;
    }

    public final ChainedEntry successor(final ChainedEntry chainedEntry) {
        switch (this.direction) {
            case 0: {
                return chainedEntry.next;
            }
            default: {
                return chainedEntry.prev;
            }
        }
    }

    public final ChainedEntry predecessor(final ChainedEntry chainedEntry) {
        switch (this.direction) {
            case 0: {
                return chainedEntry.prev;
            }
            default: {
                return chainedEntry.next;
            }
        }
    }

    @Override
    public final Object next() {
        final ChainedEntry next = this.next;
        final ChainedEntry end = this.end;
        // Reaching end, or having no end, stops the walk. With end null, only the first entry is
        // returned.
        this.next = ((next != end && end != null) ? predecessor(next) : null);
        return next;
    }

    public NodeIterator(final ChainedEntry next, final ChainedEntry end, final int direction) {
        super();
        this.direction = direction;
        this.end = end;
        this.next = next;
    }
}
