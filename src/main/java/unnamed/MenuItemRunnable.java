/*
 * When run, closes the given cascading entry's menu, if there is one, and then performs the menu
 * item's action when the item is enabled and has a submenu.
 */
package unnamed;

import android.view.MenuItem;

public final class MenuItemRunnable implements Runnable {
    public final CascadingMenuEntry popup;
    public final MenuModel menuBuilder;
    public final MenuItem item;
    public final HoverCallbackHost owner;

    public MenuItemRunnable(HoverCallbackHost owner, CascadingMenuEntry popup, MenuItemModel item, MenuModel menuBuilder) {
        this.owner = owner;
        this.popup = popup;
        this.item = item;
        this.menuBuilder = menuBuilder;
    }

    @Override
    public final void run() {
        HoverCallbackHost owner = this.owner;
        CascadingMenuEntry popup = this.popup;

        // closeImmediately is set on the owner's target only around this close and is cleared
        // right after, so it is false again once run returns.
        if (popup != null) {
            ((CascadingPopup) owner.target).closeImmediately = true;

            popup.menu.close(false);

            ((CascadingPopup) owner.target).closeImmediately = false;
        }

        MenuItem item = this.item;

        boolean hasEnabledSubMenu = item.isEnabled() && item.hasSubMenu();
        if (hasEnabledSubMenu) {

            this.menuBuilder.performItemAction(item, null, 4);
        }
    }
}
