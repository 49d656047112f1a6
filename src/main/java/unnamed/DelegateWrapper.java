package unnamed;

import android.view.View;

/**
 * An accessibility delegate the helpers can reuse: calls go to original (the platform's default
 * when none was set). bridge is what the view holds, and leads back here through its wrapper field.
 */
public class DelegateWrapper {
    public final View.AccessibilityDelegate original;
    public final WrapperDelegate bridge;

    public DelegateWrapper() {
        this(new View.AccessibilityDelegate());
    }

    public DelegateWrapper(View.AccessibilityDelegate original) {
        this.original = original;
        this.bridge = new WrapperDelegate(this);
    }
}
