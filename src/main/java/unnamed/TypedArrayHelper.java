/*
 * Static pass-through to TypedArray.getType for index i.
 */
package unnamed;

import android.content.res.TypedArray;

public abstract class TypedArrayHelper {
    public static int getType(TypedArray typedArray, int i) {
        return typedArray.getType(i);
    }
}
