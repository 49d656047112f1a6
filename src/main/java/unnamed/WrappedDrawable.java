package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with the tint colour through drawShape, which subclasses wrap to clip or
 * decorate the shape. The state is what getConstantState hands out for copies.
 */
public class WrappedDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Drawable.ConstantState shapeState;

    public WrappedDrawable(Drawable.ConstantState state) {
        this.shapeState = state;
    }

    @Override
    public void draw(Canvas canvas) {
        drawShape(canvas);
    }

    public void drawShape(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        paint.setColor(tint == null ? 0 : tint.getColorForState(getState(), tint.getDefaultColor()));
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public Drawable.ConstantState getConstantState() {
        return shapeState;
    }
}
