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
        // The new state and the cleared selection must be set before refresh so it sees them.
        activity.state = 1;
        activity.selection = null;
        activity.refresh();
    }
}
