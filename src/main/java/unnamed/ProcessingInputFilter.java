package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

/** Input filter that passes typed or pasted text through TextProcessor. */
public final class ProcessingInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence processed = TextProcessor.get().process(source, start, end);
        // null keeps the input unchanged; otherwise the processed range goes in.
        return processed == source ? null : processed.subSequence(start, processed.length() - (source.length() - end));
    }
}
