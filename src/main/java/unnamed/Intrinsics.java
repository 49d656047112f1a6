package unnamed;

/** Short names of the Checks that MapBuilders and MediaWorker call. */
public final class Intrinsics {
    public static void o(Object value, String name) { Checks.checkNotNullParameter(value, name); }

    public static void n(Object value, String expression) { Checks.checkNotNullExpressionValue(value, expression); }

    public static void l(Object value) { Checks.checkNotNull(value); }

    public static boolean c(Object a, Object b) { return Checks.areEqual(a, b); }

    public static void g0(String property) { Checks.throwUninitialized(property); }
}
