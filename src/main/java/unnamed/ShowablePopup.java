package unnamed;

import android.widget.ListView;

/** A popup that can be shown and dismissed and shows its entries in a list. */
public interface ShowablePopup {
    void show();

    void dismiss();

    boolean isShowing();

    ListView getListView();
}
