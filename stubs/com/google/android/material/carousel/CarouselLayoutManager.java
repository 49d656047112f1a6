// Stand-in for material's CarouselLayoutManager: only the members this project's code reads.
package com.google.android.material.carousel;

import android.view.View;

public class CarouselLayoutManager {
    /** The list the carousel lays out. */
    public View recyclerView;

    /** Lays the carousel out again. */
    public void requestLayout() {
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }
}
