/*
 * Runnable that carries one pending UI action and performs it when run is called. The constructor
 * used sets kind: 0 applies a typeface and style to a TextView, and 1 calls E on a
 * BottomSheetBehavior with the sheet view, the state value and false. The view, target and value
 * fields hold the operands until then.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class DeferredApplier implements Runnable {
    public final int kind;
    public final View view;
    public final Object target;
    public final int value;

    public DeferredApplier(final TextView textView, final Typeface typeface, final int typefaceStyle) {
        this.kind = 0;
        this.view = textView;
        this.target = typeface;
        this.value = typefaceStyle;
    }

    public DeferredApplier(final com.google.android.material.bottomsheet.BottomSheetBehavior bottomSheetBehavior, final View bottomSheet, final int finalState) {
        this.kind = 1;
        this.target = bottomSheetBehavior;
        this.view = bottomSheet;
        this.value = finalState;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ((TextView) view).setTypeface((Typeface) target, value);
                return;
            }
            // Any kind other than 0 lands here, but only the second constructor sets a nonzero
            // kind, so target is always the BottomSheetBehavior.
            default: {
                ((com.google.android.material.bottomsheet.BottomSheetBehavior) this.target).E(this.view, this.value, false);
                return;
            }
        }
    }
}
