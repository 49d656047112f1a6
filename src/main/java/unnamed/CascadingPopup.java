package unnamed;

/**
 * A cascade of menu popups; closeImmediately is set while one menu closes for another to open.
 */
public final class CascadingPopup {
    public boolean closeImmediately;
}
