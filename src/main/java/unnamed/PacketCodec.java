/*
 * Builds and parses packets made of a 16-byte header of four ints followed by a body. decode reads
 * only the four header ints into a PacketHeader and leaves any body bytes unread.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Set;
import kotlin.collections.SetsKt;

public final class PacketCodec {
   public static final Set VALID_TYPES;

   // Header: type, total length, type ^ total length, then the flags; body follows.
   public static byte[] encode(byte[] body, int type, int flags) {
      Checks.checkNotNullParameter(body, "body");
      // The 16 covers the four 4-byte header ints: a 10-byte body gives totalLen 26, so the third
      // int is type ^ 26.
      int totalLen = body.length + 16;
      ByteBuffer allocated = Checks.allocateBuffer(totalLen);
      ByteBuffer buffer = allocated.putInt(type).putInt(totalLen).putInt(type ^ totalLen).putInt(flags);
      buffer.put(body);
      byte[] packet = buffer.array();
      Checks.checkNotNullExpressionValue(packet, "array(...)");
      return packet;
   }

   public static PacketHeader decode(byte[] bytes) {
      ByteBuffer buffer = Checks.wrapBuffer(bytes);
      // Java evaluates arguments left to right, so the four reads reach PacketHeader in header
      // order.
      return new PacketHeader(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt());
   }

   static {
      VALID_TYPES = SetsKt.setOf(new Integer[]{262160, 196656, 196640, 196672, 66224});
   }
}
