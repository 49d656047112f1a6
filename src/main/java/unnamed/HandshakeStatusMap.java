/*
 * Builds a lookup table from SSLEngineResult.HandshakeStatus ordinals to small ints: NEED_WRAP
 * gives 1, NEED_UNWRAP gives 2 and NEED_TASK gives 3.
 */
package unnamed;

import javax.net.ssl.SSLEngineResult;

public abstract class HandshakeStatusMap {
    // Maps handshake status ordinals to switch case labels; missing constants are skipped
    public static final int[] $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus;

    static {
        // Sized to every constant, so any ordinal indexes the table safely. Statuses not set
        // below, such as FINISHED, read as 0.
        int[] map = new int[SSLEngineResult.HandshakeStatus.values().length];
        try {
            map[SSLEngineResult.HandshakeStatus.NEED_WRAP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[SSLEngineResult.HandshakeStatus.NEED_UNWRAP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[SSLEngineResult.HandshakeStatus.NEED_TASK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus = map;
    }
}
