package unnamed;

/** The same character sets as Charsets. */
public final class TextCharsets extends Charsets {
}
