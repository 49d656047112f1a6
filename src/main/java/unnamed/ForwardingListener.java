/*
 * Turns a press on a menu button into a drag into its popup. On touch down it posts two delayed
 * runnables. If the pointer leaves the view plus touch slop first, it cancels them, calls
 * onForwardingStarted, and from then on copies each event into the popup list's coordinates and
 * hands it to that list. Kind 0 works through an ActionMenuItemView and its presenter's
 * action-button popup; kind 1 works through an OverflowButton's presenter and its overflow popup.
 * Forwarding ends when the list does not keep an event or when an up or cancel arrives, unless
 * onForwardingStopped declines.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.view.menu.ActionMenuItemView;

public final class ForwardingListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
    // active pointer id
    public int activePointerId;
    // 0: action menu item view, 1: overflow button
    public int kind;
    // whether events are currently forwarded to the popup
    public boolean forwarding;
    // source view
    public final View source;
    // scaled touch slop
    public final float touchSlop;
    // view that owns the popup
    public View owner;
    // tap timeout
    public final int tapTimeout = ViewConfiguration.getTapTimeout();
    // delay before the popup is triggered
    public final int longPressDelay = (ViewConfiguration.getLongPressTimeout() + this.tapTimeout) / 2;
    // scratch buffer for screen locations
    public final int[] screenLocation = new int[2];
    /**
     * longPressRunnable is posted after longPressDelay ms (kind 1) and tapRunnable after tapTimeout
     * (kind 0). clearCallbacks() cancels both.
     */
    public ForwardingRunnable longPressRunnable;
    public ForwardingRunnable tapRunnable;

    public ForwardingListener(View view) {
        this.source = view;
        // The view is made long-clickable and registered for attach changes, so that
        // onViewDetachedFromWindow can reset the state.
        view.setLongClickable(true);
        view.addOnAttachStateChangeListener(this);
        // The slop is in pixels for the display of the view's context.
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    public ForwardingListener(ActionMenuItemView actionMenuItemView) {
        this((View) actionMenuItemView);
        // With kind 0, the menu item view is both the touch source and the owner.
        this.kind = 0;
        this.owner = actionMenuItemView;
    }

    public ForwardingListener(OverflowButton overflowButton, View view) {
        this(view);
        // With kind 1, the given view receives the touches, and the overflow button is the owner.
        this.kind = 1;
        this.owner = overflowButton;
    }

    // Removes both pending runnables from the source view.
    public final void clearCallbacks() {
        ForwardingRunnable longPressRunnable = this.longPressRunnable;
        View view = this.source;
        if (longPressRunnable != null) {
            view.removeCallbacks(longPressRunnable);
        }
        ForwardingRunnable tapRunnable = this.tapRunnable;
        if (tapRunnable != null) {
            view.removeCallbacks(tapRunnable);
        }
    }

    // Returns the popup that events are forwarded to, or null.
    public final MenuPopupBase getPopup() {
        switch (this.kind) {
            case 0: {
                // Follows the owner's callback to its presenter's actionButtonPopup. A null at any
                // step gives a null popup.
                ItemPopupCallback callback = ((ActionMenuItemView) this.owner).l;
                MenuPopupBase popup = null;
                if (callback != null) {
                    MenuPopupController controller = ((PresenterPopupCallback) callback).presenter.actionButtonPopup;
                    if (controller != null) {
                        popup = controller.getPopup();
                    }
                }
                return popup;
            }
            default: {
                MenuPopupController controller = ((OverflowButton) this.owner).presenter.overflowPopup;
                return controller == null ? null : controller.getPopup();
            }
        }
    }

    // Returns true when forwarding should start.
    public final boolean onForwardingStarted() {
        switch (this.kind) {
            case 0: {
                ActionMenuItemView actionMenuItemView = (ActionMenuItemView) this.owner;
                MenuItemInvoker invoker = actionMenuItemView.j;
                ShowablePopup popup;
                // Forwarding starts only when invoke returns true and a popup is then showing.
                // invoke is not called when the invoker is null.
                return invoker != null && invoker.invoke(actionMenuItemView.g) && (popup = getPopup()) != null && popup.isShowing();
            }
            default:
                ((OverflowButton) this.owner).presenter.showOverflowMenu();
                return true;
        }
    }

    // Returns true when forwarding should stop.
    public boolean onForwardingStopped() {
        switch (this.kind) {
            case 1: {
                ActionBarPresenter presenter = ((OverflowButton) this.owner).presenter;
                // While an open is still posted, it declines to stop, so forwarding continues.
                if (presenter.postedOpenRunnable != null) {
                    return false;
                }
                presenter.hideOverflowMenu();
                return true;
            }
            default:
                // Kind 0 dismisses any showing popup and always reports a stop.
                return dismissPopup();
        }
    }

    // Dismisses the popup if it is showing.
    public final boolean dismissPopup() {
        ShowablePopup popup = getPopup();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        return true;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean wasForwarding = this.forwarding;
        View source = this.source;
        boolean forwarding;
        if (wasForwarding) {
            boolean handled = false;
            ShowablePopup popup = getPopup();
            if (popup != null && popup.isShowing()) {
                PopupListView listView = (PopupListView) popup.getListView();
                if (listView != null && listView.isShown()) {
                    // A copy without history is forwarded, so the caller's event stays unmodified;
                    // the copy is recycled after use.
                    MotionEvent forwardedEvent = MotionEvent.obtainNoHistory(motionEvent);
                    int[] location = this.screenLocation;
                    // Converts source-local coordinates to list-local ones. Example: a source at
                    // screen (10, 200), a list at (10, 50) and a touch at (5, 5) give (5, 155).
                    source.getLocationOnScreen(location);
                    forwardedEvent.offsetLocation(location[0], location[1]);
                    listView.getLocationOnScreen(location);
                    forwardedEvent.offsetLocation(-location[0], -location[1]);
                    boolean consumed = listView.forwardEvent(forwardedEvent, this.activePointerId);
                    forwardedEvent.recycle();
                    int actionMasked = motionEvent.getActionMasked();
                    // Up (1) and cancel (3) always end forwarding here, even when the list
                    // consumed them.
                    handled = consumed && actionMasked != 1 && actionMasked != 3;
                }
            }
            // If the list did not keep the event, forwarding goes on only when onForwardingStopped()
            // declines to stop.
            forwarding = handled || !onForwardingStopped();
        } else {
            boolean start = false;
            // A disabled source never starts forwarding.
            if (source.isEnabled()) {
                switch (motionEvent.getActionMasked()) {
                    // On down, the pointer id is recorded and both runnables are posted. Each
                    // runnable is created once and reused.
                    case 0:
                        this.activePointerId = motionEvent.getPointerId(0);
                        if (this.tapRunnable == null) {
                            this.tapRunnable = new ForwardingRunnable(this, 0);
                        }
                        source.postDelayed(this.tapRunnable, this.tapTimeout);
                        if (this.longPressRunnable == null) {
                            this.longPressRunnable = new ForwardingRunnable(this, 1);
                        }
                        source.postDelayed(this.longPressRunnable, this.longPressDelay);
                        break;
                    case 1:
                    // An up or cancel before forwarding starts drops both pending runnables.
                    case 3:
                        clearCallbacks();
                        break;
                    case 2:
                        // Only the recorded pointer is checked; if it is no longer in the event,
                        // this move does nothing.
                        int pointerIndex = motionEvent.findPointerIndex(this.activePointerId);
                        if (pointerIndex >= 0) {
                            float x = motionEvent.getX(pointerIndex);
                            float y = motionEvent.getY(pointerIndex);
                            float slop = this.touchSlop;
                            // The view's box is grown by the slop on every side. Example: with a
                            // width of 100 and a slop of 8, x may range from -8 up to but not
                            // including 108, so x = 110 starts forwarding.
                            if (!(x >= (-slop) && y >= (-slop) && x < ((float) (source.getRight() - source.getLeft())) + slop && y < ((float) (source.getBottom() - source.getTop())) + slop)) {
                                clearCallbacks();
                                // Keeps ancestors from intercepting the rest of this gesture.
                                source.getParent().requestDisallowInterceptTouchEvent(true);
                                if (onForwardingStarted()) {
                                    start = true;
                                }
                            }
                        }
                        break;
                }
            }
            forwarding = start;
            if (forwarding) {
                long uptimeMillis = SystemClock.uptimeMillis();
                // A synthetic cancel clears the source's own press state once the popup has taken
                // the gesture.
                MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                source.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
        }
        this.forwarding = forwarding;
        // Returns true while forwarding, and also for the event that ended it, so the source's own
        // touch handling skips that event.
        if (!forwarding && !wasForwarding) {
            return false;
        }
        return true;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        // Detaching drops any forwarding in progress and clears the pointer id, so the next
        // gesture starts fresh.
        this.forwarding = false;
        this.activePointerId = -1;
        ForwardingRunnable tapRunnable = this.tapRunnable;
        if (tapRunnable != null) {
            this.source.removeCallbacks(tapRunnable);
        }
    }
}
