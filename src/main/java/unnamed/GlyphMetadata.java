package unnamed;

/**
 * Entry index of the glyph metadata table that a UiBuilder (metadata constructor) holds in context.
 * Tables are flatbuffers: the list is the vector at field 6, an entry's codepoints the int vector
 * at its field 16.
 */
public final class GlyphMetadata {
    public final UiBuilder repo;
    public final int index;

    public GlyphMetadata(UiBuilder repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    // Position of the length word of table's vector field, or -1 when the field is absent.
    static int vector(MetadataTable table, int field) {
        int offset = table.offset(field);
        if (offset == 0) {
            return -1;
        }
        int at = offset + table.position;
        return at + table.buffer.getInt(at);
    }

    public MetadataTable entry() {
        MetadataTable list = (MetadataTable) repo.context;
        // Each element of the list is an offset to its entry table.
        int at = vector(list, 6) + 4 + index * 4;
        MetadataTable entry = new MetadataTable();
        entry.buffer = list.buffer;
        entry.position = at + list.buffer.getInt(at);
        return entry;
    }

    public int codepointsLength() {
        MetadataTable entry = entry();
        int at = vector(entry, 16);
        return at < 0 ? 0 : entry.buffer.getInt(at);
    }

    public int codepointAt(int i) {
        MetadataTable entry = entry();
        int at = vector(entry, 16);
        return at < 0 ? 0 : entry.buffer.getInt(at + 4 + i * 4);
    }
}
