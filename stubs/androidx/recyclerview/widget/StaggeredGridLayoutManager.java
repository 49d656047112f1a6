// Stand-in for androidx.recyclerview's StaggeredGridLayoutManager: only the members this project's code reads.
package androidx.recyclerview.widget;

import android.view.View;

public class StaggeredGridLayoutManager {
    /** Edges along the layout direction (the library's OrientationHelper). */
    public Edges m;
    /** Whether the layout runs from the end to the start. */
    public boolean q;

    /** Vertical edges inside parent: e and b a child's top and bottom, k and g the first and last line inside the padding. */
    public static class Edges {
        public final View parent;

        public Edges(View parent) {
            this.parent = parent;
        }

        public int b(View child) {
            return child.getBottom();
        }

        public int e(View child) {
            return child.getTop();
        }

        public int k() {
            return parent.getPaddingTop();
        }

        public int g() {
            return parent.getHeight() - parent.getPaddingBottom();
        }
    }
}
