package unnamed;

import android.util.SparseArray;

/**
 * Lookup tree of glyphs by codepoint sequence: each level is keyed by one codepoint, and the node
 * at a sequence's last codepoint holds its glyph.
 */
public final class GlyphNode {
    public final SparseArray<GlyphNode> children;
    public GlyphMetadata glyph;

    public GlyphNode(int capacity) {
        children = new SparseArray<>(capacity);
    }

    /** Files glyph under its codepoints start to end (inclusive). */
    public void put(GlyphMetadata glyph, int start, int end) {
        int codepoint = glyph.codepointAt(start);
        GlyphNode node = children.get(codepoint);
        if (node == null) {
            node = new GlyphNode(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.put(glyph, start + 1, end);
        } else {
            node.glyph = glyph;
        }
    }
}
