package unnamed;

import android.content.DialogInterface;

import my.mivevex.ui.MainActivity;

public final class ResetDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ResetDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        // The new page and the cleared render key must be set before refreshUi so it rebuilds.
        activity.page = 1;
        activity.lastRenderKey = null;
        activity.refreshUi();
    }
}
