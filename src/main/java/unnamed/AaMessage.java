package unnamed;

/** One whole message read by FramedTlsSocket: its channel, frame flags, two-byte type and the rest. */
public final class AaMessage {
    public final int channel;
    public final int flags;
    public final int type;
    public final byte[] payload;

    public AaMessage(int channel, int flags, int type, byte[] payload) {
        this.channel = channel;
        this.flags = flags;
        this.type = type;
        this.payload = payload;
    }
}
