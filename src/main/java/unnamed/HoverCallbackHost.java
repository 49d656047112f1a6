package unnamed;

/**
 * Hover listener of a cascade's menu items; target is the CascadingPopup it belongs to.
 */
public final class HoverCallbackHost {
    public final Object target;

    public HoverCallbackHost(Object target) {
        this.target = target;
    }
}
