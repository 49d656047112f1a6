package unnamed;

/** Theme, state and delegate helpers, and the stored video quality. */
public final class Preconditions {
    /** The video quality stored as "quality" in the "mivevex" preferences; AUTO when unknown. */
    public static Quality quality(android.content.Context context) {
        try {
            return Quality.valueOf(context.getSharedPreferences("mivevex", 0).getString("quality", "AUTO"));
        } catch (RuntimeException e) {
            return Quality.AUTO;
        }
    }

}
