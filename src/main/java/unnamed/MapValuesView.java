package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Live values of the map behind a MapCollections; removing goes straight to the backing arrays.
 */
public final class MapValuesView extends AbstractCollection {
    public final MapCollections owner;

    public MapValuesView(MapCollections owner) {
        this.owner = owner;
    }

    @Override
    public int size() {
        return owner.d();
    }

    @Override
    public void clear() {
        owner.a();
    }

    @Override
    public boolean contains(Object o) {
        return owner.f(o) >= 0;
    }

    @Override
    public boolean remove(Object o) {
        int index = owner.f(o);
        if (index < 0) {
            return false;
        }
        owner.h(index);
        return true;
    }

    @Override
    public Object[] toArray(Object[] array) {
        return owner.l(array, 1);
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            int next;
            boolean canRemove;

            @Override
            public boolean hasNext() {
                return next < owner.d();
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                canRemove = true;
                return owner.b(next++, 1);
            }

            @Override
            public void remove() {
                if (!canRemove) {
                    throw new IllegalStateException();
                }
                canRemove = false;
                owner.h(--next);
            }
        };
    }
}
