/*
 * Extends NestedScrollHandler with one pre-scroll callback that receives deltas, remaining deltas,
 * a type and a consumed array.
 */
package unnamed;

import android.view.View;

public interface NestedScrollPreListener extends NestedScrollHandler {
    void onNestedPreScroll(final View target, final int dx, final int dy, final int remainingDx, final int remainingDy, final int type, final int[] consumed);
}
