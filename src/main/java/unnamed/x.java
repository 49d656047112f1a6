package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

/** Base of saved view states: keeps the parent's state and writes it first. */
public abstract class x extends AbsSavedState {
    public x(Parcelable superState) {
        super(superState);
    }

    public x(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
