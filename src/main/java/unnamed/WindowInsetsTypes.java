package unnamed;

/**
 * Window inset type masks: status bars, navigation bars, caption bar, IME, system gestures,
 * mandatory system gestures, tappable element, display cutout.
 */
public final class WindowInsetsTypes {
    public static final int[] VALUES = {1, 2, 4, 8, 16, 32, 64, 128};
}
