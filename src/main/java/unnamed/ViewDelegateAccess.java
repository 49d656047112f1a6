package unnamed;

import android.view.View;

public final class ViewDelegateAccess {
    /** The accessibility delegate set on view, or null. */
    public static View.AccessibilityDelegate getDelegate(View view) {
        return view.getAccessibilityDelegate();
    }
}
