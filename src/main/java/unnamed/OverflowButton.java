package unnamed;

import android.content.Context;
import android.widget.ImageButton;

/** The "more" button of an action bar: a tap or a press-and-drag opens the presenter's overflow menu. */
public class OverflowButton extends ImageButton {
    public final ActionBarPresenter presenter;

    public OverflowButton(Context context, ActionBarPresenter presenter) {
        super(context, null, android.R.attr.actionOverflowButtonStyle);
        this.presenter = presenter;
        setClickable(true);
        setFocusable(true);
        setOnTouchListener(new ForwardingListener(this, this));
    }

    @Override
    public boolean performClick() {
        if (super.performClick()) {
            return true;
        }
        playSoundEffect(0);
        presenter.showOverflowMenu();
        return true;
    }
}
