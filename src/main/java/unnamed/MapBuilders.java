/*
 * Builds insertion-ordered maps from Kotlin Pairs and sizes each LinkedHashMap up front with
 * calculateCapacity. mapFromPairs returns an immutable map for zero or one pair and a mutable
 * LinkedHashMap otherwise.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public abstract class MapBuilders {

    public static int calculateCapacity(int count) {
        // Negative counts are returned unchanged. Below 3 the result is count + 1; otherwise it is
        // count / 0.75 + 1, so count entries fit under the default 0.75 load factor without a
        // resize. Example: 6 gives 9. From 2^30 upward the result is Integer.MAX_VALUE.
        if (count >= 0) {
            if (count < 3) {
                return count + 1;
            }
            if (count < 1073741824) {
                return (int) ((count / 0.75f) + 1.0f);
            }
            return Integer.MAX_VALUE;
        }
        return count;
    }

    public static LinkedHashMap mapOf(Pair... pairs) {
        LinkedHashMap linkedHashMap = new LinkedHashMap(calculateCapacity(pairs.length));
        for (Pair pair : pairs) {
            // A later pair with an equal key overwrites the value but keeps the key's first
            // position.
            linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }
        return linkedHashMap;
    }

    public static Map mapFromPairs(ArrayList pairs) {
        Map map = Collections.emptyMap();
        int size = pairs.size();
        if (size != 0) {
            if (size != 1) {
                LinkedHashMap linkedHashMap = new LinkedHashMap(calculateCapacity(pairs.size()));
                map = linkedHashMap;
                putAllPairs(pairs, linkedHashMap);
            } else {
                Pair pair = (Pair) pairs.get(0);
                // A null single element fails this check and throws.
                Intrinsics.checkNotNullParameter(pair, "pair");
                map = Collections.singletonMap(pair.getFirst(), pair.getSecond());
                Intrinsics.checkNotNullExpressionValue(map, "singletonMap(...)");
            }
        }
        return map;
    }

    public static final void putAllPairs(ArrayList pairs, LinkedHashMap linkedHashMap) {
        for (Object element : pairs) {
            Pair pair = (Pair) element;
            linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }
    }
}
