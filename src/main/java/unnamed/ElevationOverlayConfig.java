/*
 * Reads the theme's elevation-overlay settings from a Context once: whether overlays are enabled,
 * the overlay, accent and surface colors with 0 as the fallback, and the display density.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;

import my.mivevex.R;

public final class ElevationOverlayConfig {
    /**
     * Rounds 5.1 to 5.
     */
    public static final int ELEVATION_PADDING = (int) Math.round(5.1000000000000005);
    public final boolean enabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayConfig(Context context) {
        TypedValue typedValue = Preconditions.resolveAttribute(context, R.attr.elevationOverlayEnabled);
        // Enabled only when the attribute resolves to a boolean-typed value with nonzero data; a
        // missing attribute or any other type gives false.
        boolean enabled = (typedValue == null || typedValue.type != TypedValue.TYPE_INT_BOOLEAN || typedValue.data == 0) ? false : true;
        int overlayColor = Preconditions.resolveColor(context, R.attr.elevationOverlayColor, 0);
        int accentColor = Preconditions.resolveColor(context, R.attr.elevationOverlayAccentColor, 0);
        int surfaceColor = Preconditions.resolveColor(context, R.attr.colorSurface, 0);
        float density = context.getResources().getDisplayMetrics().density;
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }
}
