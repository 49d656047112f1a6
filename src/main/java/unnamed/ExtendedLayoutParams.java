package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Margin params with an extra gravity and position.
 */
public final class ExtendedLayoutParams extends ViewGroup.MarginLayoutParams {

    public int gravity = 0;

    public int position;

    /**
     * @param source The params to copy from
     */
    public ExtendedLayoutParams(ExtendedLayoutParams source) {
        // Only gravity is copied; position starts at 0 in the copy.
        super(source);
        this.gravity = source.gravity;
    }

    /**
     * @param width The width
     * @param height The height
     */
    public ExtendedLayoutParams(int width, int height) {
        super(width, height);
    }

    /**
     * @param context The context to read the attribute values with.
     * @param attributes The set of attribute values to read.
     */
    public ExtendedLayoutParams(Context context, AttributeSet attributes) {
        // Attributes fill only the base margin fields here, so gravity stays 0.
        super(context, attributes);
    }

    /**
     * @param params The params to copy from
     */
    public ExtendedLayoutParams(ViewGroup.LayoutParams params) {
        // Plain params carry no gravity, so it stays 0.
        super(params);
    }

}
