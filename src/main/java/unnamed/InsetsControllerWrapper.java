package unnamed;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard of a window by focusing the view and asking the input method manager.
 */
public final class InsetsControllerWrapper {
    public interface Impl {
        void showIme();
    }

    public final Impl impl;

    public InsetsControllerWrapper(Window window, View view) {
        impl = () -> {
            // A text editor takes the focus; otherwise the window's focused view, or its content.
            View target = view;
            if (target != null && (target.isInEditMode() || target.onCheckIsTextEditor())) {
                target.requestFocus();
            } else {
                target = window.getCurrentFocus();
            }
            if (target == null) {
                target = window.findViewById(android.R.id.content);
            }
            if (target != null && target.hasWindowFocus()) {
                View shown = target;
                shown.post(() -> ((InputMethodManager) shown.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(shown, 0));
            }
        };
    }
}
