package unnamed;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public final class AccessibilityHelper {
    /** Gives view the delegate, or none when delegate is null. */
    public static void setDelegate(View view, DelegateWrapper delegate) {
        view.setAccessibilityDelegate(delegate == null ? null : delegate.bridge);
    }

    /**
     * Tells accessibility services that view's content changed in the way changeType says: an event
     * from a live region, otherwise a note to the parent. Nothing is sent while accessibility is off.
     */
    public static void notifyContentChanged(View view, int changeType) {
        AccessibilityManager manager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isEnabled()) {
            return;
        }
        if (view.getAccessibilityLiveRegion() != View.ACCESSIBILITY_LIVE_REGION_NONE) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            event.setContentChangeTypes(changeType);
            view.sendAccessibilityEventUnchecked(event);
        } else if (view.getParent() != null) {
            view.getParent().notifySubtreeAccessibilityStateChanged(view, view, changeType);
        }
    }
}
