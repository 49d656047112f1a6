package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Posted by ForwardingListener: kind 0 (after the tap timeout) keeps the parent from taking the
 * gesture, kind 1 (after the long-press delay) starts forwarding.
 */
public final class ForwardingRunnable implements Runnable {
    public final ForwardingListener listener;
    public final int kind;

    public ForwardingRunnable(ForwardingListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        ForwardingListener listener = this.listener;
        View source = listener.source;
        if (kind == 0) {
            ViewParent parent = source.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return;
        }
        listener.clearCallbacks();
        // A disabled view, or one that handles long presses itself, keeps the gesture.
        if (!source.isEnabled() || source.isLongClickable() || !listener.onForwardingStarted()) {
            return;
        }
        source.getParent().requestDisallowInterceptTouchEvent(true);
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        source.onTouchEvent(cancel);
        cancel.recycle();
        listener.forwarding = true;
    }
}
