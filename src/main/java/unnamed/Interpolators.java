package unnamed;

import android.animation.TimeInterpolator;
import android.view.animation.PathInterpolator;

/**
 * Shared easing curves: fast out linear in, linear out slow in, fast out slow in.
 */
public final class Interpolators {
    public static final TimeInterpolator ACCELERATE = new PathInterpolator(0.4f, 0f, 1f, 1f);
    public static final TimeInterpolator DECELERATE = new PathInterpolator(0f, 0f, 0.2f, 1f);
    public static final TimeInterpolator ACCELERATE_DECELERATE = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
}
