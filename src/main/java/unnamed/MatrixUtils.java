/*
 * Fills outMatrix with the transform from a view's coordinates to those of a given ancestor. It
 * stops at that ancestor or at a parent that isn't a View. The recursion reaches the topmost view
 * first, so each level's parent scroll, left/top offset and own matrix are pre-concatenated from
 * the top down.
 */
package unnamed;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

public abstract class MatrixUtils {
    public static final ThreadLocal tempMatrixCache = new ThreadLocal();

    public static final ThreadLocal tempRectCache = new ThreadLocal();

    public static void concatAncestorMatrix(ViewParent parent, View view, Matrix outMatrix) {
        ViewParent parentObj = view.getParent();
        if ((parentObj instanceof View) && parentObj != parent) {
            View parentView = (View) parentObj;
            concatAncestorMatrix(parent, parentView, outMatrix);
            outMatrix.preTranslate((float) (-parentView.getScrollX()), (float) (-parentView.getScrollY()));
        }
        outMatrix.preTranslate(view.getLeft(), view.getTop());
        if (!view.getMatrix().isIdentity()) {
            outMatrix.preConcat(view.getMatrix());
        }
    }

}
