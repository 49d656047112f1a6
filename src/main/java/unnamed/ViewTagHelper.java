/*
 * Has two uses, chosen by constructor. With a View target, restorePosition moves the view to
 * positions derived from the stored ints. With a Class target, getTag and setTag read and write a
 * per-view value. Those calls use ViewTags when the SDK is at least minSdk, and otherwise
 * view.setTag under key initialLeft. On that older path, a write is skipped when the value matches
 * the current one as text. Otherwise it installs a DelegateWrapper as the view's accessibility
 * delegate, stores the tag and passes targetTop to the content-change notice.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

public final class ViewTagHelper {
    public final Object target;
    public int minSdk;
    public int targetTop;
    public int initialLeft;

    /**
     * Afterwards the top equals targetTop + initialLeft and the left equals minSdk. For example,
     * top 50, targetTop 20 and initialLeft 5 give an offset of -25, leaving top at 25.
     */
    public void restorePosition() {
        // Calculate offsets from top and left of view to restore its relative position with desired placement on screen.
        int relativeTopOffset = targetTop - (((View) target).getTop() - initialLeft);
        ((View) target).offsetTopAndBottom(relativeTopOffset);
        // The left offset moves the view so its left lands on minSdk. For example, left 40 and
        // minSdk 10 give an offset of -30.
        int relativeLeftOffset = 0 - (((View) target).getLeft() - minSdk);
        ((View) target).offsetLeftAndRight(relativeLeftOffset);
    }

    public ViewTagHelper(int tagKey, Class type, int topOfStack, int tagKeyMinVersion) {
        initialLeft = tagKey;
        target = type;
        targetTop = topOfStack;
        minSdk = tagKeyMinVersion;
    }

    public Object getTag(View view) {
        if (Build.VERSION.SDK_INT >= minSdk) {
            return readPlatformTag(view);
        }
        Object tag = view.getTag(initialLeft);
        // On older SDKs, a stored value that isn't an instance of the target class reads as null.
        return ((Class) target).isInstance(tag) ? tag : null;
    }

    public void setTag(View view, Object value) {
        if (Build.VERSION.SDK_INT >= minSdk) {
            writePlatformTag(view, value);
        } else if (isDifferent(getTag(view), value)) {
            // Reuses a wrapper already installed, wraps any other delegate, and creates a bare
            // wrapper when no delegate is set.
            View.AccessibilityDelegate existingDelegate = ViewDelegateAccess.getDelegate(view);
            DelegateWrapper props;
            if (existingDelegate == null) {
                props = null;
            } else if (existingDelegate instanceof WrapperDelegate) {
                props = ((WrapperDelegate) existingDelegate).wrapper;
            } else {
                props = new DelegateWrapper(existingDelegate);
            }
            if (props == null) {
                props = new DelegateWrapper();
            }
            AccessibilityHelper.setDelegate(view, props);
            view.setTag(initialLeft, value);
            AccessibilityHelper.notifyContentChanged(view, targetTop);
        }
    }

    public Object readPlatformTag(View tagHolder) {
        return ViewTags.getTag(tagHolder);
    }

    public boolean isDifferent(Object value, Object currentValue) {
        // Both values are cast to CharSequence, so a value of another type throws
        // ClassCastException.
        return !TextUtils.equals((CharSequence) value, (CharSequence) currentValue);
    }

    public void writePlatformTag(View tagHolder, Object tag) {
        ViewTags.putTag(tagHolder, (CharSequence) tag);
    }

    public ViewTagHelper(int initialLeft, int minSdk, int targetTop, byte[] target) {
        this.initialLeft = initialLeft;
        this.minSdk = minSdk;
        this.targetTop = targetTop;
        this.target = target;
    }

    public ViewTagHelper(View target) {
        this.target = target;
    }
}
