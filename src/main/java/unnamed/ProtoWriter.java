/*
 * Appends protobuf fields to an in-memory buffer in call order. A nested message is built in its
 * own writer and then copied in as length-delimited bytes, because its length has to be written
 * before its bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes protobuf fields: varints (wire type 0) and length-delimited bytes (wire type 2). */
public final class ProtoWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void raw(long value) {
        // Emits 7 low bits at a time, with 0x80 marking that more bytes follow. For example, 300
        // becomes 0xAC 0x02. The unsigned shift lets a negative value end, after ten bytes.
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    public void writeVarint(int field, long value) {
        // The key is the field number shifted left by 3, with wire type 0 in the low bits. For
        // example, field 3 gives key 0x18.
        raw(field << 3);
        raw(value);
    }

    public void writeBool(int field, boolean value) {
        writeVarint(field, value ? 1 : 0);
    }

    public void writeMessage(int field, byte[] bytes) {
        raw(field << 3 | 2);
        raw(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Takes the value first and the field second, the reverse of the other writers.
     */
    public void writeString(String value, int field) {
        writeMessage(field, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets body fill a nested message, then writes it as field. */
    public void writeObject(int field, kotlin.jvm.functions.Function1 body) {
        ProtoWriter inner = new ProtoWriter();
        body.invoke(inner);
        writeMessage(field, inner.toByteArray());
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
