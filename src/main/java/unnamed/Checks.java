package unnamed;

/** Null and argument checks, byte and stream helpers, and the licence state. */
public class Checks {
    // Null and argument checks, handed on to the Kotlin runtime's own.
    public static void checkNotNull(Object value) { kotlin.jvm.internal.Intrinsics.checkNotNull(value); }

    public static void checkNotNull(Object value, String message) { kotlin.jvm.internal.Intrinsics.checkNotNull(value, message); }

    public static void checkNotNullParameter(Object value, String name) { kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name); }

    public static void checkParameter(Object value, String name) { checkNotNullParameter(value, name); }

    public static void checkNotNullExpressionValue(Object value, String expression) { kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression); }

    public static void checkExpression(Object value, String expression) { checkNotNullExpressionValue(value, expression); }

    public static boolean areEqual(Object a, Object b) { return kotlin.jvm.internal.Intrinsics.areEqual(a, b); }

    public static void throwUninitialized(String property) { kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException(property); }

    public static void checkArgument(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    // Byte and stream helpers.
    /** Exactly n bytes from in; EOFException when the stream ends first. */
    public static byte[] readFully(java.io.InputStream in, int n) throws java.io.IOException {
        byte[] bytes = new byte[n];
        new java.io.DataInputStream(in).readFully(bytes);
        return bytes;
    }

    public static java.nio.ByteBuffer wrap(byte[] bytes) { return java.nio.ByteBuffer.wrap(bytes); }

    public static java.nio.ByteBuffer wrapBuffer(byte[] bytes) { return wrap(bytes); }

    public static java.nio.ByteBuffer allocateBuffer(int size) { return java.nio.ByteBuffer.allocate(size); }

    /** "0x" and the value's hex digits, e.g. 65552 gives "0x10010". */
    public static String toHex(int value) { return "0x" + Integer.toHexString(value); }

    /** The index of key in keys[0, size), or the bitwise complement of where it would go. */
    public static int binarySearch(long[] keys, int size, long key) { return java.util.Arrays.binarySearch(keys, 0, size, key); }

    public static java.util.List singletonList(Object element) { return java.util.Collections.singletonList(element); }

    public static android.content.res.ColorStateList getColorStateList(android.content.Context context, int id) { return context.getColorStateList(id); }

    // The licence state, kept in the "lic" preferences by LicenceCheck.
    /** "paid", "trial", "limited", or "" when not set up. */
    public static String licenceState(android.content.Context context) { return lic(context).getString("state", ""); }

    /** The trial days answered at the last check, less the whole days since. */
    public static int trialDaysLeft(android.content.Context context) {
        android.content.SharedPreferences p = lic(context);
        return (int) Math.max(0L, p.getInt("days", 0) - (System.currentTimeMillis() - p.getLong("checked", 0L)) / 86_400_000L);
    }

    /** The token the car link checks: "" when none, "limited" for a trial that is over. */
    public static String readToken(android.content.Context context) { return lic(context).getString("token", ""); }

    /** One licence check, done at once on this thread. */
    public static void refreshToken(android.content.Context context) { LicenceCheck.run(context, lic(context), licenceState(context)); }

    private static android.content.SharedPreferences lic(android.content.Context context) { return context.getSharedPreferences("lic", 0); }

    /** Android Auto's video size for the car's screen: the smallest that covers it, else the largest; unchanged when they match. */
    public static VideoConfig createProfile(int width, int height) {
        for (int i = 0; i < VideoConfig.SIZES.size(); i++) {
            String[] size = VideoConfig.SIZES.get(i).split("x");
            int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
            if ((w >= width && h >= height) || i == VideoConfig.SIZES.size() - 1) {
                return new VideoConfig(i + 1, w, h, w == width && (h & -16) == height);
            }
        }
        throw new IllegalStateException();
    }
}
