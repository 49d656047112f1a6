package unnamed;

/** Theme, state and delegate helpers, and the stored video quality. */
public final class Preconditions {
    /** The video quality stored as "quality" in the "mivevex" preferences; AUTO when unknown. */
    public static Quality quality(android.content.Context context) {
        try {
            return Quality.valueOf(context.getSharedPreferences("mivevex", android.content.Context.MODE_PRIVATE).getString("quality", "AUTO"));
        } catch (RuntimeException e) {
            return Quality.AUTO;
        }
    }

    // Last state passed to applyState.
    public int state;

    public void applyState(int state) {
        this.state = state;
    }

    /** The theme's value of attr, or null when the theme does not set it. */
    public static android.util.TypedValue resolveAttribute(android.content.Context context, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    /** The colour the theme's attr gives, through a colour resource if it names one; else defaultColor. */
    public static int resolveColor(android.content.Context context, int attr, int defaultColor) {
        android.util.TypedValue value = resolveAttribute(context, attr);
        if (value == null) {
            return defaultColor;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    public static void setAccessibilityDelegate(android.view.View view, android.view.View.AccessibilityDelegate delegate) {
        view.setAccessibilityDelegate(delegate);
    }
}
