package unnamed;

import android.content.Context;
import android.util.TypedValue;

import my.mivevex.R;

public final class ElevationOverlayConfig {
    /**
     * Math.round(5.1000000000000005) gives 5.
     */
    public static final int ELEVATION_PADDING = (int) Math.round(5.1000000000000005);
    public final boolean enabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayConfig(Context context) {
        TypedValue typedValue = Preconditions.resolveAttribute(context, R.attr.elevationOverlayEnabled);
        // Enabled only when the attribute resolves to a boolean (type 18,
        // TypedValue.TYPE_INT_BOOLEAN) with non-zero data. A missing attribute means disabled.
        boolean z = (typedValue == null || typedValue.type != 18 || typedValue.data == 0) ? false : true;
        // Colors that do not resolve fall back to 0.
        int resolveColor = Preconditions.resolveColor(context, R.attr.elevationOverlayColor, 0);
        int resolveColor2 = Preconditions.resolveColor(context, R.attr.elevationOverlayAccentColor, 0);
        int resolveColor3 = Preconditions.resolveColor(context, R.attr.colorSurface, 0);
        float f = context.getResources().getDisplayMetrics().density;
        this.enabled = z;
        this.overlayColor = resolveColor;
        this.accentColor = resolveColor2;
        this.surfaceColor = resolveColor3;
        this.density = f;
    }
}
