/*
 * Builds the app's views in code from a few helpers. row and column are the base layouts, text
 * applies a typeface by weight, roundedBackground and RippleDrawable make the surfaces, and dp
 * scales sizes. The four untyped fields mean different things depending on the constructor. The
 * Context constructor stores a context and three typefaces, and every view helper casts back to
 * those, so the helpers work only on such an instance. The mode constructor fills the fields with
 * containers, and dfs casts font to Graph, so it needs that constructor with a mode other than 3.
 * The metadata constructor stores a table, a lookup tree and a char array.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import my.mivevex.R
import unnamed.ColorCompat.getColor as resolve
import java.util.ArrayList
import java.util.HashSet

/**
 * Builds the views of the interface in code.
 */
class UiBuilder {

    // The four slots are shared by the constructors; the view builder keeps
    // its context and its three typefaces in them.
    @JvmField
    var context: Any? = null

    @JvmField
    var font: Any? = null

    @JvmField
    var fontMedium: Any? = null

    @JvmField
    var fontSemibold: Any? = null

    /**
     * Mode 3 fills the slots with sparse maps, and any other mode fills them with a pool of 10, a
     * Graph, a list and a set.
     */
    constructor(mode: Int) {
        when (mode) {
            3 -> {
                context = SparseMap()
                font = SparseArray<Any>()
                fontMedium = LongSparseMap()
                fontSemibold = SparseMap()
            }
            else -> {
                context = ObjectPool(10)
                font = Graph()
                fontMedium = ArrayList<Any>()
                fontSemibold = HashSet<Any>()
            }
        }
    }

    constructor(c: Context) {
        this.context = c
        // A null result from FontLoader falls back to a platform typeface, with DEFAULT_BOLD
        // standing in for the semibold cut.
        val reg = unnamed.FontLoader.load(c, my.mivevex.R.font.inter_regular)
        font = reg ?: android.graphics.Typeface.DEFAULT
        val med = unnamed.FontLoader.load(c, my.mivevex.R.font.inter_medium)
        fontMedium = med ?: android.graphics.Typeface.DEFAULT
        val sem = unnamed.FontLoader.load(c, my.mivevex.R.font.inter_semibold)
        fontSemibold = sem ?: android.graphics.Typeface.DEFAULT_BOLD
    }

    /**
     * Reads the glyph metadata table: every entry's codepoint goes into a char
     * array, and every entry is put into the lookup tree.
     */
    constructor(typeface: Typeface, metadata: MetadataTable) {
        fontSemibold = typeface
        context = metadata
        fontMedium = GlyphNode(1024)

        // Length of the vector at field 6 of the table.
        val countOffset = metadata.offset(6)
        val count: Int
        if (countOffset != 0) {
            val start = countOffset + metadata.position
            val vector = metadata.buffer.getInt(start) + start
            count = metadata.buffer.getInt(vector)
        } else {
            count = 0
        }
        // Each entry gets two chars because Character.toChars writes a surrogate pair for a
        // codepoint above 0xFFFF. A codepoint inside the basic plane writes one char and leaves
        // the second slot 0.
        font = CharArray(count * 2)

        // This reads the same field as the count above, so the loop bound always equals the number
        // of entries sized into the char array.
        val lengthOffset = metadata.offset(6)
        val length: Int
        if (lengthOffset != 0) {
            val start = lengthOffset + metadata.position
            val vector = metadata.buffer.getInt(start) + start
            length = metadata.buffer.getInt(vector)
        } else {
            length = 0
        }
        for (i in 0 until length) {
            val glyph = GlyphMetadata(this, i)
            val entry = glyph.entry()
            val idOffset = entry.offset(4)
            // An entry without field 4 gives codepoint 0.
            val codepoint = if (idOffset != 0) entry.buffer.getInt(idOffset + entry.position) else 0
            Character.toChars(codepoint, font as CharArray, i * 2)
            // An entry with no codepoints fails here. For example, a length of 3 gives end 2, so
            // the glyph is put under indices 0 to 2.
            Checks.checkArgument(glyph.codepointsLength() > 0, "invalid metadata codepoint length")
            val end = glyph.codepointsLength() - 1
            (fontMedium as GlyphNode).put(glyph, 0, end)
        }
    }

    /**
     * A full-width pressable button: an optional leading icon and a centered
     * label. A primary button is filled with the accent colour, the other one
     * is outlined.
     */
    fun buttonRow(
        label: String,
        primary: Boolean,
        icon: Int?,
        action: (() -> Any?)?,
    ): LinearLayout {
        val row = row()
        row.gravity = Gravity.CENTER

        val ctx = context as Context
        // Both cases use a 10dp radius. Only the outlined one gets a 1dp ring in the line colour.
        val shape: android.graphics.drawable.GradientDrawable = when {
            primary -> roundedBackground(
                resolve(ctx, my.mivevex.R.color.accent), 10, null,
            )
            else -> roundedBackground(
                resolve(ctx, my.mivevex.R.color.card), 10,
                resolve(ctx, my.mivevex.R.color.line),
            )
        }
        // Pressed tint: light on the filled button, dark on the outlined one.
        val press = android.content.res.ColorStateList.valueOf(
            if (primary) 0x33FFFFFF else 0x140E1626,
        )
        // The shape serves as both content and mask, so the ripple stays inside the rounded
        // corners.
        row.background = android.graphics.drawable.RippleDrawable(press, shape, shape)

        // fg is a colour resource id, not a colour; text and icon resolve it.
        val fg = if (primary) android.R.color.white else my.mivevex.R.color.text

        if (icon != null) {
            // icon always sets LinearLayout.LayoutParams, so this cast holds.
            val ic = icon(icon, fg, 18)
            (ic.layoutParams as LinearLayout.LayoutParams).marginEnd = dp(8)
            row.addView(ic)
        }

        row.addView(text(label, 16F, fg, FontWeight.SEMIBOLD))

        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))
        lp.topMargin = dp(10)
        row.layoutParams = lp

        row.isClickable = true
        row.isFocusable = true
        row.setOnClickListener(ActionClickListener(action, 1))
        return row
    }

    /**
     * A three way row for setup: settled, outstanding or blocked, with a
     * glyph that carries the same meaning as the colour beside it.
     */
    fun statusRow(status: RowStatus, label: String, hint: String): LinearLayout {
        // Each status maps to a drawable and a colour resource, and the pair is then split into
        // glyph and tone.
        val (glyph, tone) = when (status) {
            RowStatus.OK -> GlyphSpec(my.mivevex.R.drawable.ic_check, my.mivevex.R.color.ok)
            RowStatus.WAIT -> GlyphSpec(my.mivevex.R.drawable.ic_pending, my.mivevex.R.color.faint)
            RowStatus.BAD -> GlyphSpec(my.mivevex.R.drawable.ic_alert, my.mivevex.R.color.bad)
        }

        val row = row()
        row.setPadding(dp(16), dp(12), dp(16), dp(12))
        row.minimumHeight = dp(56)

        val mark = icon(glyph, tone, 20)
        (mark.layoutParams as LinearLayout.LayoutParams).marginEnd = dp(12)
        row.addView(mark)

        val words = column(0, 0)
        // The label is muted only while the status is WAIT.
        words.addView(text(label, 15F, if (status == RowStatus.WAIT) my.mivevex.R.color.muted else my.mivevex.R.color.text))

        // An empty hint adds no second line. A hint under BAD is shown in the alert colour.
        if (hint.isNotEmpty()) {
            words.addView(text(
                hint, 13F,
                if (status == RowStatus.BAD) my.mivevex.R.color.bad else my.mivevex.R.color.muted,
            ).also { it.setPadding(0, dp(2), 0, 0) })
        }

        // A zero width with weight 1 lets the text column take whatever width the mark leaves.
        row.addView(words, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F))
        return row
    }

    /**
     * A vertical stack that carries padding on every side.
     */
    fun column(left: Int, right: Int): LinearLayout = LinearLayout(context as Context).apply {
        // The first argument pads left and right, and the second pads top and bottom. For example,
        // column(16, 8) gives 16dp at the sides and 8dp above and below.
        orientation = LinearLayout.VERTICAL
        setPadding(dp(left), dp(right), dp(left), dp(right))
    }

    /**
     * Depth-first visit of the graph kept in [font]: adds [node] to [result]
     * after everything it points to, and fails on a cycle.
     */
    fun dfs(node: Any?, result: ArrayList<Any?>, tmpMarked: HashSet<Any?>) {
        // Nodes come out in post-order. For example, with edges A→B and B→C, visiting A adds C,
        // then B, then A. A node already in result returns at once, so shared targets are added
        // once.
        if (result.contains(node)) {
            return
        }
        // tmpMarked holds only the current path, so meeting one of its nodes again means the graph
        // has a cycle.
        if (tmpMarked.contains(node)) {
            throw RuntimeException("This graph contains cyclic dependencies")
        }
        tmpMarked.add(node)
        // A node with no entry in the graph is treated as having no edges.
        val edges = (font as Graph).getOrDefault(node, null) as ArrayList<*>?
        if (edges != null) {
            val size = edges.size
            for (i in 0 until size) {
                dfs(edges[i], result, tmpMarked)
            }
        }
        // The node leaves the path before it is added, so other paths can reach it later and stop
        // at the result check.
        tmpMarked.remove(node)
        result.add(node)
    }

    /**
     * A full-width separator line, 1dp high.
     */
    fun divider(): View {
        val ctx = context as Context
        val v = View(ctx)
        v.setBackgroundColor(resolve(ctx, my.mivevex.R.color.line))
        v.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(1),
        )
        return v
    }

    /** Converts density-independent pixels to screen pixels. */
    fun dp(value: Int): Int {
        // toInt truncates. For example, at density 2.625, dp(1) is 2 and dp(10) is 26.
        val density = (context as Context).resources.displayMetrics.density
        return (value * density).toInt()
    }

    /** Renders a tinted vector icon. */
    fun icon(resId: Int, color: Int, sizeDp: Int): ImageView {
        val ctx = context as Context
        val v = ImageView(ctx)
        v.setImageResource(resId)
        v.setColorFilter(resolve(ctx, color))
        v.layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        return v
    }

    /**
     * A label on one side, a value on the other. The label fills the space
     * left by the value.
     */
    fun infoRow(label: String, value: String, valueColor: Int): LinearLayout {
        val row = row()
        row.setPadding(dp(16), dp(12), dp(16), dp(12))
        row.minimumHeight = dp(52)

        // The label takes the default text colour and weight 1, so it pushes the value to the end
        // of the row.
        row.addView(text(label, 15F), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F))

        row.addView(text(value, 15F, valueColor))
        return row
    }

    /** An infoRow that routes to another screen, so it reads as pressable. */
    fun navRow(label: String, value: String, action: (() -> Any?)?): LinearLayout {
        // The value is shown in the accent colour, and the chevron is added after it, at the far
        // end.
        val row = infoRow(label, value, my.mivevex.R.color.accent)
        val chevron = icon(my.mivevex.R.drawable.ic_chevron, my.mivevex.R.color.faint, 18)
        (chevron.layoutParams as LinearLayout.LayoutParams).marginStart = dp(4)
        row.addView(chevron)

        val ctx = context as Context
        // A radius of 0 gives square corners, so the row sits flush inside a card.
        val card = roundedBackground(resolve(ctx, my.mivevex.R.color.card), 0, null)
        row.background = android.graphics.drawable.RippleDrawable(
            android.content.res.ColorStateList.valueOf(0x140E1626), card, card,
        )
        row.isClickable = true
        row.setOnClickListener(ActionClickListener(action, 0))
        return row
    }

    /**
     * A small pill: a coloured dot and a label on a rounded fill.
     */
    fun chip(label: String, textColor: Int, fillColor: Int): LinearLayout {
        val pill = row()
        val ctx = context as Context
        // 999dp is far more than any pill height, so the ends are drawn fully round.
        pill.background = roundedBackground(resolve(ctx, fillColor), 999, null)
        pill.setPadding(dp(10), dp(6), dp(10), dp(6))

        val dot = View(ctx)
        // An 8dp dot with a 4dp radius is drawn as a circle.
        dot.background = roundedBackground(resolve(ctx, textColor), 4, null)
        val dotLp = LinearLayout.LayoutParams(dp(8), dp(8))
        dotLp.marginEnd = dp(6)
        pill.addView(dot, dotLp)

        pill.addView(text(label, 13F, textColor, FontWeight.MEDIUM))
        return pill
    }

    /**
     * A rounded rectangle in a single colour, optionally ringed.
     */
    fun roundedBackground(fillColor: Int, radiusDp: Int, strokeColor: Int?): android.graphics.drawable.GradientDrawable {
        val g = android.graphics.drawable.GradientDrawable()
        g.setColor(fillColor)
        // The radius and the 1dp stroke are converted to pixels through dp.
        g.cornerRadius = dp(radiusDp).toFloat()
        if (strokeColor != null) {
            g.setStroke(dp(1), strokeColor)
        }
        return g
    }

    /**
     * Children of a row are centred vertically.
     */
    fun row(): LinearLayout = LinearLayout(context as Context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * A rounded card section with an optional header.
     */
    fun card(header: String?): LinearLayout {
        val section = column(0, 0)
        val ctx = context as Context

        section.background = roundedBackground(
            resolve(ctx, my.mivevex.R.color.card), 12, null,
        )
        // The rounded background supplies the outline, so rows inside the card are clipped to its
        // corners.
        section.clipToOutline = true

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        lp.topMargin = dp(16)
        section.layoutParams = lp

        if (header != null) {
            val h = text(header, 13F, my.mivevex.R.color.muted, FontWeight.MEDIUM)
            h.setPadding(dp(16), dp(14), dp(16), dp(6))
            section.addView(h)
        }
        return section
    }

    /**
     * A text view set in one of the theme's cuts. The font is wired up here
     * once; every caller picks a weight and a colour.
     */
    fun text(
        s: String,
        size: Float,
        color: Int = R.color.text,
        weight: FontWeight = FontWeight.REGULAR,
    ): android.widget.TextView {
        val ctx = context as Context
        val v = android.widget.TextView(ctx)
        v.text = s
        v.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, size)
        v.setTextColor(resolve(ctx, color))

        val face = when (weight) {
            FontWeight.REGULAR -> font
            FontWeight.MEDIUM -> fontMedium
            FontWeight.SEMIBOLD -> fontSemibold
        }
        // This cast fails unless the weight's slot holds a Typeface, which the Context constructor
        // ensures.
        v.typeface = face as Typeface
        // Tabular figures keep every digit the same width.
        v.fontFeatureSettings = "tnum"
        v.setIncludeFontPadding(false)
        // 4dp is added between lines on top of the normal line height.
        v.setLineSpacing(dp(4).toFloat(), 1.0F)
        return v
    }

    /**
     * A title line in Semibold with an optional view after it.
     */
    fun header(trailing: View?, title: String): LinearLayout {
        val line = row()
        line.minimumHeight = dp(44)

        val titleView = text(title, 24F, my.mivevex.R.color.text, FontWeight.SEMIBOLD)
        // The title takes weight 1, so the trailing view is pushed to the end of the line.
        line.addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F))

        if (trailing != null) {
            line.addView(trailing)
        }
        return line
    }

    /**
     * This constructor leaves all four slots null.
     */
    constructor()
}
