/*
 * Re-runs text processing over a TextView's whole text when update is called, then writes the
 * result back and keeps its selection. The view and the filter are held through weak references,
 * so this object does not keep them reachable. update does nothing once either has been collected,
 * when the filter is no longer installed on the view, or when the view is not attached to a
 * window.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class FilterReapplier extends Updatable {
    public final WeakReference filterRef;
    public final WeakReference viewRef;

    public FilterReapplier(TextView textView, ProcessingInputFilter filter) {
        this.viewRef = new WeakReference(textView);
        this.filterRef = new WeakReference(filter);
    }

    @Override
    public final void update() {
        TextView textView = (TextView) this.viewRef.get();
        InputFilter inputFilter = (InputFilter) this.filterRef.get();
        if (inputFilter == null || textView == null) {
            return;
        }
        InputFilter[] filters = textView.getFilters();
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                // The match is by identity, so an equal but separate filter instance does not
                // count as installed.
                if (filters[i] == inputFilter) {
                    if (!textView.isAttachedToWindow()) {
                        return;
                    }
                    CharSequence text = textView.getText();
                    TextProcessor processor = TextProcessor.get();
                    // A null text is processed over the range 0 to 0.
                    int length = text != null ? text.length() : 0;
                    CharSequence processed = processor.process(text, 0, length);
                    // Getting the same instance back means nothing changed, and the view is left
                    // untouched.
                    if (text != processed) {
                        // The selection is read from the processed text before setText; Selection
                        // reports -1 when an end is missing.
                        int selectionStart = Selection.getSelectionStart(processed);
                        int selectionEnd = Selection.getSelectionEnd(processed);
                        textView.setText(processed);
                        if (processed instanceof Spannable) {
                            Spannable spannable = (Spannable) processed;
                            // A range is restored when both ends exist, and otherwise a cursor at
                            // whichever end exists. With neither end, no selection is set.
                            if (selectionStart >= 0 && selectionEnd >= 0) {
                                Selection.setSelection(spannable, selectionStart, selectionEnd);
                                return;
                            } else if (selectionStart >= 0) {
                                Selection.setSelection(spannable, selectionStart);
                                return;
                            } else {
                                if (selectionEnd >= 0) {
                                    Selection.setSelection(spannable, selectionEnd);
                                    return;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }
}
