package unnamed;

import my.mivevex.ui.MainActivity;

// mode 1 is the delayed refresh that MainActivityCallback queues
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainActivityRunnable(final MainActivity activity, final int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Clearing the flag lets the next burst queue one refresh again.
        activity.pendingRefresh = false;
        activity.refreshUi();
    }
}
