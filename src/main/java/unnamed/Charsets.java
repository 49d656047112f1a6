package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The character sets the link's text uses. */
public class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8, UTF8 = UTF_8;
}
