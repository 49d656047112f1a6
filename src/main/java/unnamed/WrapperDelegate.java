/*
 * Forwards each overridden callback of the platform delegate to wrapper.original with the same
 * host and arguments, and returns its result unchanged where the callback has one. Callbacks not
 * overridden here keep the platform delegate's own behaviour.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

/** The platform accessibility delegate a view holds for a DelegateWrapper; every call goes to the wrapper's original. */
public class WrapperDelegate extends View.AccessibilityDelegate {
    public final DelegateWrapper wrapper;

    public WrapperDelegate(DelegateWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        // Nothing is done here before or after the call, so original alone decides what is sent.
        wrapper.original.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        wrapper.original.sendAccessibilityEventUnchecked(host, event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return wrapper.original.dispatchPopulateAccessibilityEvent(host, event);
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        wrapper.original.onPopulateAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        wrapper.original.onInitializeAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        // The node info is filled only by original; this delegate adds nothing to it.
        wrapper.original.onInitializeAccessibilityNodeInfo(host, info);
    }

    @Override
    public void addExtraDataToAccessibilityNodeInfo(View host, AccessibilityNodeInfo info, String key, Bundle args) {
        wrapper.original.addExtraDataToAccessibilityNodeInfo(host, info, key, args);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        // The returned boolean is original's, and it decides whether the child's event goes on up
        // to the parent.
        return wrapper.original.onRequestSendAccessibilityEvent(host, child, event);
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        // Whatever provider original returns, null included, is what the host uses.
        return wrapper.original.getAccessibilityNodeProvider(host);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Returns original's answer on whether the action was performed.
        return wrapper.original.performAccessibilityAction(host, action, args);
    }
}
