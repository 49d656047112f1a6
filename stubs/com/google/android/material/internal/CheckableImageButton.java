// Stand-in for material's CheckableImageButton: only the members this project's code reads.
package com.google.android.material.internal;

import android.content.Context;
import android.widget.ImageButton;

public class CheckableImageButton extends ImageButton {
    public CheckableImageButton(Context context) {
        super(context);
    }
}
