package unnamed;

/** Builds a message from a text and a number. */
public final class MessageFormatter {
    public static String format(String text, int value) {
        return EventDispatcher.concat(text, value);
    }
}
