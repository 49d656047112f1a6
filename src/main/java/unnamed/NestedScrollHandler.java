/*
 * Callbacks for nested scrolling: starting and accepting a scroll, handling distances before and
 * after the child scrolls, and stopping. type tells the scroll kind.
 */
package unnamed;

import android.view.View;

public interface NestedScrollHandler {
    boolean onStartNestedScroll(View child, View view, int axes, int type);

    void onNestedScrollAccepted(View child, View view, int axes, int type);

    void onNestedPreScroll(View view, int dx, int dy, int[] consumed, int type);

    void onNestedScroll(View view, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

    void onStopNestedScroll(View child, int type);
}
