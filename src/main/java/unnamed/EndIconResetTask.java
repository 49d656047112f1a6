/*
 * Release task that, in mode 0, clears the owner's pending action and removes the end icon's
 * long-click listener and accessibility delegate; any other mode does nothing.
 */
package unnamed;

import com.google.android.material.internal.CheckableImageButton;

public final class EndIconResetTask extends ResetTask {
    public final int mode;

    public EndIconResetTask(EndIconOwner screen, int mode) {
        super(screen);
        this.mode = mode;
    }

    @Override
    public void release() {
        switch (this.mode) {
            case 0: {
                EndIconOwner screen = this.owner;
                screen.pendingAction = null;
                CheckableImageButton icon = screen.endIconView;
                icon.setOnLongClickListener(null);
                Preconditions.setAccessibilityDelegate(icon, null);
                return;
            }
            default:
                return;
        }
    }
}
