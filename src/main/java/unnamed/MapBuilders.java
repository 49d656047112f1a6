package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapBuilders extends MapHelpersBase {

    /**
     * Returns a capacity that holds count entries under a 0.75 load factor without resizing. For
     * example, 2 gives 3 and 12 gives 17 (12 / 0.75 + 1). Negative counts are returned unchanged;
     * 2^30 and above clamp to Integer.MAX_VALUE.
     */
    public static int calculateCapacity(int count) {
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

    /**
     * Keeps insertion order; for a duplicate key the last pair wins.
     */
    public static LinkedHashMap mapOf(KeyValuePair... pairs) {
        LinkedHashMap linkedHashMap = new LinkedHashMap(calculateCapacity(pairs.length));
        for (KeyValuePair pair : pairs) {
            linkedHashMap.put(pair.first, pair.second);
        }
        return linkedHashMap;
    }

    public static Map mapFromPairs(ArrayList pairs) {
        // An empty list gives the shared empty map, one pair a singleton map, and more pairs an
        // ordered LinkedHashMap.
        Map map = EmptyMapSingleton.INSTANCE;
        int size = pairs.size();
        if (size != 0) {
            if (size != 1) {
                LinkedHashMap linkedHashMap = new LinkedHashMap(calculateCapacity(pairs.size()));
                map = linkedHashMap;
                putAllPairs(pairs, linkedHashMap);
            } else {
                KeyValuePair pair = (KeyValuePair) pairs.get(0);
                Intrinsics.o(pair, "pair");
                map = Collections.singletonMap(pair.first, pair.second);
                Intrinsics.n(map, "singletonMap(...)");
            }
        }
        return map;
    }

    public static final void putAllPairs(ArrayList pairs, LinkedHashMap linkedHashMap) {
        for (Object element : pairs) {
            KeyValuePair pair = (KeyValuePair) element;
            linkedHashMap.put(pair.first, pair.second);
        }
    }
}
