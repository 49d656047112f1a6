package unnamed;

/**
 * Presents the menu item whose action view is expanded in a toolbar.
 */
public final class ExpandedItemPresenter {
    public MenuItemModel expandedItem;
}
