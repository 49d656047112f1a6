package unnamed;

import android.view.MenuItem;

/** A menu item as the menu classes handle it; the platform MenuItem contract gives its members. */
public interface MenuItemModel extends MenuItem {
}
