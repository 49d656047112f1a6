package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ProtocolConstants {
    /** The audio channels offered in service discovery: media, guidance and system sounds. */
    public static final List<ChannelConfig> CHANNEL_CONFIGS = Arrays.asList(
            new ChannelConfig(4, 3, 48000, 2), new ChannelConfig(5, 1, 16000, 1), new ChannelConfig(6, 2, 16000, 1));

    /** A message holding only field 1, status 0 (ok). */
    public static byte[] defaultPayload() {
        return new byte[]{0x08, 0x00};
    }
}
