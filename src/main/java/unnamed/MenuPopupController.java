package unnamed;

import android.view.View;

/** Owns the popup of one menu at one anchor; the popup is made on first use. */
public class MenuPopupController {
    public final MenuModel menu;
    public final View anchor;
    public MenuPopupBase popup;

    public MenuPopupController(MenuModel menu, View anchor) {
        this.menu = menu;
        this.anchor = anchor;
    }

    public MenuPopupBase getPopup() {
        if (popup == null) {
            popup = new MenuPopupBase(anchor, menu);
        }
        return popup;
    }
}
