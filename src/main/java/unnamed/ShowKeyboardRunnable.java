/*
 * Shows the soft keyboard for an EditText when run. The constructor sets forceShow to false, so
 * run reaches the InputMethodManager request at the end.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class ShowKeyboardRunnable implements Runnable {
    public final boolean forceShow;
    public final View view;

    public ShowKeyboardRunnable(EditText editText) {
        this.view = editText;
        this.forceShow = false;
    }

    @Override
    public final void run() {
        View view = this.view;
        if (this.forceShow) {
            InsetsControllerWrapper controller;
            if (Build.VERSION.SDK_INT >= 30) {
                controller = ViewInsetsHelper.getInsetsController(view);
            } else {
                Context context = view.getContext();
                while (true) {
                    if (context instanceof ContextWrapper) {
                        if (!(context instanceof Activity)) {
                            context = ((ContextWrapper) context).getBaseContext();
                            continue;
                        }
                        Window window = ((Activity) context).getWindow();
                        if (window != null) {
                            controller = new InsetsControllerWrapper(window, view);
                            break;
                        }
                    }
                    controller = null;
                    break;
                }
            }
            if (controller != null) {
                controller.impl.showIme();
                return;
            }
        }
        // SHOW_IMPLICIT marks this as an implicit request rather than one the user made
        // explicitly.
        ServiceLookup.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
