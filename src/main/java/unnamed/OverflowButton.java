package unnamed;

import android.content.Context;
import android.widget.ImageButton;

/** The "more" button of an action bar, with the presenter whose overflow menu it opens. */
public class OverflowButton extends ImageButton {
    public final ActionBarPresenter presenter;

    public OverflowButton(Context context, ActionBarPresenter presenter) {
        super(context, null, android.R.attr.actionOverflowButtonStyle);
        this.presenter = presenter;
    }
}
