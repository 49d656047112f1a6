/*
 * Click listener whose mode is fixed by the constructor used. Mode 0 collapses the toolbar's
 * expanded action view when one exists. Mode 1 holds a ViewController and only checks its callback
 * before returning.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ToolbarClickListener(Toolbar toolbar) {
        this.mode = 0;
        this.target = toolbar;
    }

    public ToolbarClickListener(ViewController controller) {
        this.mode = 1;
        this.target = controller;
        controller.view.getContext();
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                Toolbar toolbar = (Toolbar) this.target;
                ExpandedItemPresenter actionMenuPresenter = toolbar.mExpandedMenuPresenter;
                // A missing presenter or no expanded item leaves nothing to collapse, so the click
                // is ignored.
                MenuItemModel menuItemImpl = actionMenuPresenter == null ? null : actionMenuPresenter.expandedItem;
                if (menuItemImpl != null) {
                    menuItemImpl.collapseActionView();
                    return;
                }
                return;
            default:
                ViewController controller = (ViewController) target;
                if (controller.callback != null) {
                    controller.getClass();
                    return;
                }
                return;
        }
    }
}
