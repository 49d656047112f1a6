package unnamed;

import java.nio.ByteBuffer;

/** A table in a little-endian flat buffer: a field's offset is looked up in the table's vtable. */
public class MetadataTable {
    public ByteBuffer buffer;
    public int position;

    public MetadataTable() {
    }

    /** Offset of the field from position, or 0 when the table lacks the field. */
    public int offset(int field) {
        int vtable = position - buffer.getInt(position);
        return field < buffer.getShort(vtable) ? buffer.getShort(vtable + field) : 0;
    }
}
