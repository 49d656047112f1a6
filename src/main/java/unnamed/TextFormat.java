package unnamed;

/** Text shortening for log lines. */
public final class TextFormat {
    /** The first max characters of text, or all of it when it is shorter. */
    public static String truncate(String text, int max) {
        return kotlin.text.StringsKt.take(text, max);
    }
}
