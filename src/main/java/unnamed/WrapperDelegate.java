package unnamed;

import android.view.View;

/** The platform accessibility delegate that stands for a DelegateWrapper on a view. */
public class WrapperDelegate extends View.AccessibilityDelegate {
    public final DelegateWrapper wrapper;

    public WrapperDelegate(DelegateWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
