package unnamed;

import android.content.Context;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import my.mivevex.ui.MainActivity;

// mode 0 schedules a refresh, 1 stores the chosen quality, any other value stores the night setting
public final class MainActivityCallback implements Function1 {
    public final int mode;
    public final MainActivity activity;

    @Override
    public final Object invoke(final Object o) {
        final MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // While pendingRefresh is set, further calls queue nothing, so a burst yields one
                // delayed runnable; the flag is not cleared here.
                if (!activity.pendingRefresh) {
                    activity.pendingRefresh = true;
                    activity.handler.postDelayed(new MainActivityRunnable(activity, 1), 400L);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                // o must be a Number holding a valid ordinal, or this throws; the name, not the
                // ordinal, is saved.
                final Quality quality = Quality.values()[((Number) o).intValue()];
                activity.getSharedPreferences("mivevex", Context.MODE_PRIVATE).edit().putString("quality", quality.name()).apply();
                activity.lastRenderKey = null;
                activity.refreshUi();
                return Unit.INSTANCE;
            }
            default: {
                // Unboxing throws if o is null or not a Boolean.
                final boolean nightAuto = (boolean)o;
                activity.getSharedPreferences("mivevex", Context.MODE_PRIVATE).edit().putBoolean("night_auto", nightAuto).apply();
                activity.lastRenderKey = null;
                activity.refreshUi();
                return Unit.INSTANCE;
            }
        }
    }

    public MainActivityCallback(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
