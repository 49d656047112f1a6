// Stand-in for material's BottomSheetBehavior: only the members this project's code reads.
package com.google.android.material.bottomsheet;

import android.view.View;

public class BottomSheetBehavior {
    /** Height the sheet shows when collapsed. */
    public int peekHeight;

    /** Moves the sheet to where state puts it in its parent: 3 expanded, 4 collapsed, 5 hidden, 6 half expanded. */
    public void E(View sheet, int state, boolean releasing) {
        int height = ((View) sheet.getParent()).getHeight();
        int top = state == 3 ? 0 : state == 5 ? height : state == 6 ? height / 2 : height - peekHeight;
        sheet.offsetTopAndBottom(top - sheet.getTop());
    }
}
