package unnamed;

/**
 * One menu shown in a cascade of popups.
 */
public final class CascadingMenuEntry {
    public final MenuModel menu;

    public CascadingMenuEntry(MenuModel menu) {
        this.menu = menu;
    }
}
