// Stand-in for androidx.appcompat's ActionMenuItemView: only the members this project's code reads.
package androidx.appcompat.view.menu;

import android.content.Context;
import android.widget.TextView;

import unnamed.ItemPopupCallback;
import unnamed.MenuItemInvoker;
import unnamed.MenuItemModel;

public class ActionMenuItemView extends TextView {
    /** Gives the popup that a drag from this item forwards into. */
    public ItemPopupCallback l;
    /** Performs the item when it is chosen. */
    public MenuItemInvoker j;
    /** The menu item this view shows. */
    public MenuItemModel g;

    public ActionMenuItemView(Context context) {
        super(context);
    }
}
