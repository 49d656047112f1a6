// Stand-in for androidx.appcompat's Toolbar: only the members this project's code reads.
package androidx.appcompat.widget;

import unnamed.ExpandedItemPresenter;

public class Toolbar {
    /** Presenter of the menu item whose action view is expanded in the toolbar, or null. */
    public ExpandedItemPresenter mExpandedMenuPresenter;
}
