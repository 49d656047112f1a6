package unnamed;

import android.content.Context;

public final class ServiceLookup {
    /** The system service of the given class, or null when there is none. */
    public static <T> T getSystemService(Context context, Class<T> type) {
        return context.getSystemService(type);
    }
}
