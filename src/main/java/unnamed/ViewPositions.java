package unnamed;

import android.view.View;

public final class ViewPositions {
    /** The adapter position a laid-out child shows, as its StaggeredLayoutParams hold it. */
    public static int getPosition(View view) {
        return ((StaggeredLayoutParams) view.getLayoutParams()).position;
    }
}
