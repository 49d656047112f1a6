package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.Window;

public final class ViewInsetsHelper {
    /** Insets controller of the window of the Activity that view's context leads to, or null. */
    public static InsetsControllerWrapper getInsetsController(View view) {
        for (Context context = view.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                Window window = ((Activity) context).getWindow();
                return window == null ? null : new InsetsControllerWrapper(window, view);
            }
        }
        return null;
    }
}
