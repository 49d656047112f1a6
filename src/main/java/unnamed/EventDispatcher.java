package unnamed;

/** Joins a text and a number, for messages and log lines. */
public class EventDispatcher {
    public static String concat(String text, int value) {
        return text + value;
    }
}
