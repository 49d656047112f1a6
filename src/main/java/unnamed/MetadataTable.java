package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A table in a little-endian flat buffer: a field's offset is looked up in the table's vtable. */
public class MetadataTable {
    public ByteBuffer buffer;
    public int position;

    public MetadataTable() {
    }

    /** The root table of the buffer, whose first int points to it. */
    public MetadataTable(ByteBuffer root) {
        buffer = root.order(ByteOrder.LITTLE_ENDIAN);
        position = root.getInt(root.position()) + root.position();
    }

    /** Offset of the field from position, or 0 when the table lacks the field. */
    public int offset(int field) {
        int vtable = position - buffer.getInt(position);
        return field < buffer.getShort(vtable) ? buffer.getShort(vtable + field) : 0;
    }
}
