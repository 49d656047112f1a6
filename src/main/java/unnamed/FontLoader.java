package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

/**
 * Loads typefaces. The static side reads the fonts bundled in res/font; an instance carries the
 * context that a WorkerTask looks up the font provider with.
 */
public final class FontLoader {
    public final Context context;

    public FontLoader(Context context) {
        this.context = context;
    }

    /** The font resource as a Typeface, or null when it cannot be read. */
    public static Typeface load(Context context, int fontRes) {
        try {
            return context.getResources().getFont(fontRes);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
