package unnamed;

/** Performs a menu item; returns whether it was handled. */
public interface MenuItemInvoker {
    boolean invoke(MenuItemModel item);
}
