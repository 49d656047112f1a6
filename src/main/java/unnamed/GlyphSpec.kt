package unnamed

/** A status glyph: its drawable and its colour resource. */
data class GlyphSpec(val icon: Int, val tone: Int)
