/*
 * Decodes a whole protobuf message in the constructor. Values are grouped by field number, and
 * each field keeps every occurrence in wire order, so repeated fields stay complete. The varint
 * method reads only the first value.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Reads a protobuf message into its fields: varints as Long, length-delimited fields as byte[]. */
public final class ProtoReader {
    public final HashMap<Integer, List<Object>> fields = new HashMap<>();
    private final byte[] bytes;
    private int pos;

    public ProtoReader(byte[] bytes) {
        this.bytes = bytes;
        while (pos < bytes.length) {
            long key = raw();
            Object value;
            // Wire types 1 and 5 are kept as raw 8-byte and 4-byte arrays. Any other wire type,
            // such as a group, stops the parse and keeps the fields read so far.
            switch ((int) key & 7) {
                case 0: value = raw(); break;
                case 1: value = Arrays.copyOfRange(bytes, pos, pos += 8); break;
                // If the length runs past the end, copyOfRange pads the copy with zeros, and pos
                // passing the end ends the loop.
                case 2: int length = (int) raw(); value = Arrays.copyOfRange(bytes, pos, pos += length); break;
                case 5: value = Arrays.copyOfRange(bytes, pos, pos += 4); break;
                default: return;
            }
            // The key's low three bits hold the wire type. For example, key 0x12 is field 2 with
            // wire type 2.
            fields.computeIfAbsent((int) (key >>> 3), k -> new ArrayList<>()).add(value);
        }
    }

    private long raw() {
        long value = 0;
        // Reads 7 bits per byte, low group first, until a byte without the high bit or the end of
        // input. For example, 0x96 0x01 gives 0x16 | 1 << 7 = 150.
        for (int shift = 0; pos < bytes.length; shift += 7) {
            int b = bytes[pos++];
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) break;
        }
        return value;
    }

    /** The first value of a varint field, 0 when it is missing. */
    public long varint(int field) {
        List<Object> values = fields.get(field);
        // A field whose first value is a byte array also gives 0.
        return values != null && values.get(0) instanceof Long ? (Long) values.get(0) : 0L;
    }
}
