package unnamed;

/**
 * One 16-byte control header: type, total length (header and payload), type ^ total length, then
 * flags that a reply keeps.
 */
public final class PacketHeader {
    public final int type;
    public final int totalLength;
    public final int checksum;
    public final int flags;

    public PacketHeader(int type, int totalLength, int checksum, int flags) {
        this.type = type;
        this.totalLength = totalLength;
        this.checksum = checksum;
        this.flags = flags;
    }

    /** The bytes that follow the header, e.g. a total length of 26 gives 10. */
    public final int payloadLength() {
        return totalLength - 16;
    }
}
