package unnamed;

import android.content.Context;

/** Colour lookups for the views built in code. */
public final class ColorCompat {
    private ColorCompat() {
    }

    /** The colour of a colour resource, in the context's theme. */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
