/*
 * Theme helpers for views that need an AppCompat-style theme. They resolve a color or
 * ColorStateList from a theme attribute, derive the color for the disabled state, and log an error
 * when the theme lacks a required attribute. Each lookup first writes the attribute into the
 * shared one-element singleAttrArray and then reads it back through obtainStyledAttributes, so
 * lookups must not overlap. The TypedValue used for disabledAlpha is cached per thread in
 * typedValueCache.
 */
package unnamed;

import android.view.View;

public abstract class ThemeUtils {
    public static final ThreadLocal typedValueCache = new ThreadLocal();
    public static final int[] disabledStateArray;
    public static final int[] focusedStateArray;
    public static final int[] pressedStateArray;
    public static final int[] checkedStateArray;
    public static final int[] emptyStateArray;
    public static final int[] singleAttrArray;

    /**
     * Index 117 of StyleableAttrs.attrsToolbar is the attribute tested. A theme without it only
     * gets an error logged, nothing is thrown, and the TypedArray is recycled in any case.
     */
    public static void checkAppCompatTheme(final View view, final android.content.Context context) {
        final android.content.res.TypedArray a = context.obtainStyledAttributes(StyleableAttrs.attrsToolbar);
        try {
            if (!a.hasValue(117)) {
                android.util.Log.e("ThemeUtils", "View " + String.valueOf(view.getClass()) + " is an AppCompat widget that can only be used with a Theme.AppCompat theme (or descendant).");
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * A stateful ColorStateList gives its disabled-state color, falling back to its default color.
     * Otherwise the plain theme color's alpha is scaled by the theme's disabledAlpha: alpha 255
     * with disabledAlpha 0.5 gives round(127.5) = 128.
     */
    public static int getDisabledThemeColor(final android.content.Context context, final int colorAttr) {
        final android.content.res.ColorStateList customColorStateList = getThemeColorStateList(context, colorAttr);
        if (customColorStateList != null && customColorStateList.isStateful()) {
            return customColorStateList.getColorForState(disabledStateArray, customColorStateList.getDefaultColor());
        } else {
            // The TypedValue is created once per thread and reused on later calls.
            android.util.TypedValue tv = (android.util.TypedValue) typedValueCache.get();
            if (tv == null) {
                tv = new android.util.TypedValue();
                typedValueCache.set(tv);
            }
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true);
            final float disabledAlpha = tv.getFloat();
            final int themeColor = getThemeColor(context, colorAttr);
            return ColorMath.withAlpha(themeColor, Math.round(android.graphics.Color.alpha(themeColor) * disabledAlpha));
        }
    }

    public static int getThemeColor(final android.content.Context context, final int colorAttr) {
        final int[] singleAttrArr = ThemeUtils.singleAttrArray;
        singleAttrArr[0] = colorAttr;
        final android.content.res.TypedArray a = context.obtainStyledAttributes(null, singleAttrArr);
        try {
            // An attribute with no color value yields 0.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * When the attribute points to a resource id, the list is loaded through
     * Checks.getColorStateList first. Failing that, TypedArray.getColorStateList is used, which
     * returns null when the attribute is not set.
     */
    public static android.content.res.ColorStateList getThemeColorStateList(final android.content.Context context, final int colorAttr) {
        final int[] singleAttrArr = ThemeUtils.singleAttrArray;
        singleAttrArr[0] = colorAttr;
        final android.content.res.TypedArray a = context.obtainStyledAttributes(null, singleAttrArr);
        try {
            if (a.hasValue(0)) {
                final int resourceId = a.getResourceId(0, 0);
                if (resourceId != 0) {
                    final android.content.res.ColorStateList actualColorStateList = Checks.getColorStateList(context, resourceId);
                    if (actualColorStateList != null) {
                        return actualColorStateList;
                    }
                }
            }
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }

    static {
        // A negated state id means "state not set", so disabledStateArray matches a view that is
        // not enabled.
        disabledStateArray = new int[] { -android.R.attr.state_enabled };
        focusedStateArray = new int[] { android.R.attr.state_focused };
        pressedStateArray = new int[] { android.R.attr.state_pressed };
        checkedStateArray = new int[] { android.R.attr.state_checked };
        emptyStateArray = new int[0];
        singleAttrArray = new int[1];
    }
}
