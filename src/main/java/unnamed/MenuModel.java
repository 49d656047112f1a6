package unnamed;

import android.view.MenuItem;

import java.util.ArrayList;

/**
 * A menu's items, the popups that show it and the callback that gets picked items.
 * Flag 4 of performItemAction keeps the menu open while a submenu opens.
 */
public class MenuModel {
    public final ArrayList<MenuItem> items = new ArrayList<>();
    public final ArrayList<ShowablePopup> popups = new ArrayList<>();
    public MenuItem.OnMenuItemClickListener callback;

    /** Runs the item; subMenuPopup, when given, is shown for an item that has a submenu. */
    public boolean performItemAction(MenuItem item, ShowablePopup subMenuPopup, int flags) {
        if (item == null || !item.isEnabled()) {
            return false;
        }
        boolean invoked = callback != null && callback.onMenuItemClick(item);
        if (item.hasSubMenu()) {
            if ((flags & 4) == 0) {
                close(false);
            }
            if (subMenuPopup != null) {
                subMenuPopup.show();
                invoked = true;
            }
            if (!invoked) {
                close(true);
            }
        } else {
            close(true);
        }
        return invoked;
    }

    /** Dismisses this menu's popups. */
    public void close(boolean allMenusAreClosing) {
        for (ShowablePopup popup : new ArrayList<>(popups)) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }
}
