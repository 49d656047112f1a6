package unnamed;

import android.util.SparseArray;

/** Map from int keys to objects. */
public final class SparseMap extends SparseArray<Object> {
}
