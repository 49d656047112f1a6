package unnamed;

import android.view.View;

/** The platform side of ViewTagHelper's value: the view's accessibility pane title. */
public final class ViewTags {
    public static CharSequence getTag(View view) {
        return view.getAccessibilityPaneTitle();
    }

    public static void putTag(View view, CharSequence value) {
        view.setAccessibilityPaneTitle(value);
    }
}
