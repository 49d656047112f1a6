/*
 * Wraps another drawable and draws its shape everywhere except a rectangle kept in the shared
 * ClipRectState. An empty rectangle means no clipping. setClipRect writes into the state's bounds
 * and redraws only on a change. mutate swaps in a new ClipRectState built from the current one.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class ClipRectDrawable extends WrappedDrawable {
    public static final int NONE = 0;
    public ClipRectState state;

    public ClipRectDrawable(ClipRectState state) {
        super(state);
        this.state = state;
    }

    @Override
    public final void drawShape(Canvas canvas) {
        // An empty rect clips nothing, so the save, clip and restore steps are skipped.
        if (this.state.bounds.isEmpty()) {
            super.drawShape(canvas);
            return;
        }
        // The save and restore keep the clip from reaching anything the canvas draws after this
        // drawable.
        canvas.save();
        canvas.clipOutRect(this.state.bounds);
        super.drawShape(canvas);
        canvas.restore();
    }

    @Override
    public final Drawable mutate() {
        this.state = new ClipRectState(this.state);
        return this;
    }

    public final void setClipRect(float left, float top, float right, float bottom) {
        RectF rectF = this.state.bounds;
        // Equal bounds skip invalidateSelf, so repeating the same rect causes no redraw.
        if (left != rectF.left || top != rectF.top || right != rectF.right || bottom != rectF.bottom) {
            rectF.set(left, top, right, bottom);
            invalidateSelf();
        }
    }
}
