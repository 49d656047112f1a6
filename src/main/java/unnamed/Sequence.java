package unnamed;

import java.util.Iterator;

/** A lazily iterated series of values. */
public interface Sequence {
    Iterator iterator();
}
