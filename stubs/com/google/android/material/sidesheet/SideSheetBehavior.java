// Stand-in for material's SideSheetBehavior: only the members this project's code reads.
package com.google.android.material.sidesheet;

import android.view.View;

import java.lang.ref.WeakReference;

public class SideSheetBehavior {
    /** The sheet this behaviour moves. */
    public WeakReference<View> viewRef;

    /** Moves the sheet, docked at its parent's right edge, in (3) or out of sight (5). */
    public void startSettling(View sheet, int state, boolean releasing) {
        int width = ((View) sheet.getParent()).getWidth();
        sheet.offsetLeftAndRight((state == 3 ? width - sheet.getWidth() : width) - sheet.getLeft());
    }
}
