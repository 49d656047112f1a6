package unnamed;

import com.google.android.material.internal.CheckableImageButton;

/**
 * A text field's end icon and the action waiting on it.
 */
public class EndIconOwner {
    public Runnable pendingAction;
    public CheckableImageButton endIconView;
}
