package unnamed;

/** The car link's packet helpers and the head unit server connection. */
public final class CarLinkHelpers {
    /** Where Android Auto's head unit server listens: this phone. */
    public static String headUnitHost = "127.0.0.1";
    public static int headUnitPort = 5277;

    /** A screen packet: unsigned 16-bit type, 16-bit body length, the 32-bit id it answers, then the body. */
    public static byte[] buildPacket(byte[] body, int type, int id) {
        return java.nio.ByteBuffer.allocate(8 + body.length).putShort((short) type).putShort((short) body.length).putInt(id).put(body).array();
    }

    public static byte[] buildEmptyPacket(int type, int id) {
        return buildPacket(new byte[0], type, id);
    }

    /** The answer to a frame request when no frame is ready: a frame length of 0. */
    public static final byte[] EMPTY_HEADER = new byte[4];

    public static int readUnsignedByte(java.nio.ByteBuffer buffer) {
        return buffer.get() & 0xff;
    }

    public static FramedTlsSocket connect() throws java.io.IOException {
        return new FramedTlsSocket(new java.net.Socket(headUnitHost, headUnitPort));
    }
}
