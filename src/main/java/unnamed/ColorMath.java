package unnamed;

public final class ColorMath {
    /** color with its alpha byte replaced by alpha (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
