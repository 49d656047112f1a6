// Stand-in for material's HideBottomViewOnScrollBehavior: only the members this project's code reads.
package com.google.android.material.behavior;

import android.view.ViewPropertyAnimator;

public class HideBottomViewOnScrollBehavior {
    /** The running slide in or out, or null. */
    public ViewPropertyAnimator h;
}
