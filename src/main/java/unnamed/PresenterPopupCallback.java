package unnamed;

/** Gives an action menu item view the popup of its presenter's action button menu. */
public class PresenterPopupCallback extends ItemPopupCallback {
    public final ActionBarPresenter presenter;

    public PresenterPopupCallback(ActionBarPresenter presenter) {
        this.presenter = presenter;
    }
}
