/*
 * Opens the overflow popup on the main looper and closes it, either by cancelling a queued open or
 * by dismissing the shown popup; actionButtonPopup is not read here.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Shows and hides an action bar's overflow menu; the opening is posted, so it is pending in
 * postedOpenRunnable until it runs.
 */
public final class ActionBarPresenter {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    public MenuPopupController overflowPopup;
    public MenuPopupController actionButtonPopup;
    public Runnable postedOpenRunnable;

    public boolean showOverflowMenu() {
        final MenuPopupController popup = overflowPopup;
        // At most one open is ever queued: a second call while one is pending or showing returns
        // false.
        if (popup == null || postedOpenRunnable != null || popup.getPopup().isShowing()) {
            return false;
        }
        postedOpenRunnable = () -> {
            // Cleared before showing, so a later call can queue a new open.
            postedOpenRunnable = null;
            popup.getPopup().show();
        };
        MAIN.post(postedOpenRunnable);
        return true;
    }

    public boolean hideOverflowMenu() {
        // Cancelling a queued open counts as hiding, so this returns true though nothing was
        // shown.
        if (postedOpenRunnable != null) {
            MAIN.removeCallbacks(postedOpenRunnable);
            postedOpenRunnable = null;
            return true;
        }
        if (overflowPopup != null && overflowPopup.getPopup().isShowing()) {
            overflowPopup.getPopup().dismiss();
            return true;
        }
        return false;
    }
}
