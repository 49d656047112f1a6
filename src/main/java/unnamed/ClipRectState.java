package unnamed;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Shared state of ClipRectDrawable: the rect left unpainted, empty for none.
 */
public final class ClipRectState extends Drawable.ConstantState {
    public final RectF bounds;

    /** A copy of other, or an empty rect when other is null. */
    public ClipRectState(ClipRectState other) {
        bounds = other == null ? new RectF() : new RectF(other.bounds);
    }

    @Override
    public Drawable newDrawable() {
        return new ClipRectDrawable(this);
    }

    @Override
    public int getChangingConfigurations() {
        return 0;
    }
}
