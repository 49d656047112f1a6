package unnamed;

import android.text.SpannableStringBuilder;

import java.text.Normalizer;

/** Brings text into composed (NFC) form, so a letter and its combining mark become one char. */
public final class TextProcessor {
    private static final TextProcessor INSTANCE = new TextProcessor();

    public static TextProcessor get() {
        return INSTANCE;
    }

    /**
     * Composes text[start, end). Returns text itself when that range is already composed, else a
     * copy with the range replaced; spans outside the range are kept.
     */
    public CharSequence process(CharSequence text, int start, int end) {
        if (text == null || Normalizer.isNormalized(text.subSequence(start, end), Normalizer.Form.NFC)) {
            return text;
        }
        String composed = Normalizer.normalize(text.subSequence(start, end), Normalizer.Form.NFC);
        return new SpannableStringBuilder(text).replace(start, end, composed);
    }
}
