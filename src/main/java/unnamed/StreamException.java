/*
 * An IOException carrying only a message, so IOException handlers also catch it.
 */
package unnamed;

import java.io.IOException;

public final class StreamException extends IOException {
    public StreamException(String message) {
        super(message);
    }
}
