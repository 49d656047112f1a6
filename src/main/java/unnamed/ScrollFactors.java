/*
 * Static helpers returning a ViewConfiguration's scaled horizontal and vertical scroll factors,
 * the pixels to move per scroll unit.
 */
package unnamed;

import android.view.ViewConfiguration;

public abstract class ScrollFactors {
    public static float getHorizontalScrollFactor(ViewConfiguration configuration) {
        return configuration.getScaledHorizontalScrollFactor();
    }

    public static float getVerticalScrollFactor(ViewConfiguration configuration) {
        return configuration.getScaledVerticalScrollFactor();
    }
}
