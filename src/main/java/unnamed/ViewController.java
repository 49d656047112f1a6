package unnamed;

import android.view.ActionMode;
import android.view.View;

/** A view together with the action mode callback that handles it (null when none). */
public class ViewController {
    public final View view;
    public ActionMode.Callback callback;

    public ViewController(View view, ActionMode.Callback callback) {
        this.view = view;
        this.callback = callback;
    }
}
