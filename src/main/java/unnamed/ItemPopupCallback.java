package unnamed;

/**
 * Gives an action menu item view the popup that a drag from it forwards into.
 */
public abstract class ItemPopupCallback {
}
