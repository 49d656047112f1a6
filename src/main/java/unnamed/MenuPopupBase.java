/*
 * Shows a menu as a focusable drop-down PopupWindow around a PopupListView, and registers itself
 * in the menu's popups so that MenuModel.close can dismiss it. Each show rebuilds the rows from
 * the items visible at that moment. The shown list keeps those items in row order, so a tapped
 * row's position maps back to its item, which then goes to performItemAction.
 */
package unnamed;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/** Shows a menu's visible items as a drop-down list under the anchor; a tap performs the item. */
public class MenuPopupBase implements ShowablePopup, AdapterView.OnItemClickListener {
    public final View anchor;
    public final MenuModel menu;
    public final PopupListView list;
    public final PopupWindow window;
    // The items behind the list rows, in row order.
    public final ArrayList<MenuItem> shown = new ArrayList<>();

    public MenuPopupBase(View anchor, MenuModel menu) {
        this.anchor = anchor;
        this.menu = menu;
        this.list = new PopupListView(anchor.getContext());
        this.list.setOnItemClickListener(this);
        this.window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menu.popups.add(this);
    }

    @Override
    public void show() {
        // Clearing first keeps shown in step with the new adapter. Without it, a second show would
        // append to the old items and row positions would point at the wrong items.
        shown.clear();
        ArrayList<CharSequence> titles = new ArrayList<>();
        for (MenuItem item : menu.items) {
            if (item.isVisible()) {
                shown.add(item);
                titles.add(item.getTitle());
            }
        }
        // The rows show only titles. Items that are hidden at show time get no row, and they are
        // not added later if they become visible while the popup is open.
        list.setAdapter(new ArrayAdapter<>(anchor.getContext(), android.R.layout.simple_list_item_1, titles));
        window.showAsDropDown(anchor);
    }

    @Override
    public void dismiss() {
        window.dismiss();
    }

    @Override
    public boolean isShowing() {
        return window.isShowing();
    }

    @Override
    public ListView getListView() {
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes shown, not menu.items. For example, with items A (hidden), B and C,
        // the rows are B and C, and position 1 performs C. With no submenu popup and flags 0,
        // performItemAction closes this menu.
        menu.performItemAction(shown.get(position), null, 0);
    }
}
