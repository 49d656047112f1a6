/*
 * Parcelable state holding an anchor position and a reverse-layout flag after the superclass
 * state. The Parcel constructor must read them in the order writeToParcel writes them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

public final class SavedState extends AbsSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator(9);
    public int anchorPosition;
    public boolean reverseLayout;

    public SavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        this.anchorPosition = parcel.readInt();
        // The flag is stored as an int, and any nonzero value reads as true.
        this.reverseLayout = parcel.readInt() != 0 ? true : false;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.anchorPosition);
        if (this.reverseLayout) {
            // Reuses the flags parameter, after super has consumed it, to write the boolean as 1
            // or 0.
            flags = 1;
        } else {
            flags = 0;
        }
        parcel.writeInt(flags);
    }

    /**
     * Leaves anchorPosition at 0 and reverseLayout false until the caller sets them.
     */
    public SavedState(Parcelable superState) {
        super(superState);
    }
}
