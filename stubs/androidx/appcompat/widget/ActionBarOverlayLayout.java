// Stand-in for androidx.appcompat's ActionBarOverlayLayout: only the members this project's code reads.
package androidx.appcompat.widget;

import android.view.ViewPropertyAnimator;

public class ActionBarOverlayLayout {
    /** The action bar's running hide/show animation, or null. */
    public ViewPropertyAnimator t;
    /** Whether that animation was started by a fling. */
    public boolean j;
}
