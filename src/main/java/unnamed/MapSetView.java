package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Live key set (kind 0) or entry set (kind 1) of the map or set behind a MapCollections. Changes
 * through the view go straight to the backing arrays.
 */
public final class MapSetView extends AbstractSet {
    public final MapCollections owner;
    public final int kind;

    public MapSetView(MapCollections owner, int kind) {
        this.owner = owner;
        this.kind = kind;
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
        if (kind == 0) {
            return owner.e(o) >= 0;
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        int index = owner.e(((Map.Entry) o).getKey());
        return index >= 0 && Objects.equals(owner.b(index, 1), ((Map.Entry) o).getValue());
    }

    @Override
    public boolean remove(Object o) {
        if (!contains(o)) {
            return false;
        }
        owner.h(owner.e(kind == 0 ? o : ((Map.Entry) o).getKey()));
        return true;
    }

    @Override
    public boolean retainAll(Collection collection) {
        // Keys of a map are kept through the map's own key iterator.
        return kind == 0 && owner.d == 0 ? MapCollections.k(owner.c(), collection) : super.retainAll(collection);
    }

    @Override
    public Object[] toArray(Object[] array) {
        return kind == 0 ? owner.l(array, 0) : super.toArray(array);
    }

    @Override
    public boolean equals(Object o) {
        return MapCollections.j(this, o);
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
                final int index = next++;
                canRemove = true;
                if (kind == 0) {
                    return owner.b(index, 0);
                }
                // setValue on the entry writes through to the value slot.
                return new AbstractMap.SimpleEntry(owner.b(index, 0), owner.b(index, 1)) {
                    @Override
                    public Object setValue(Object value) {
                        super.setValue(value);
                        return owner.i(index, value);
                    }
                };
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
