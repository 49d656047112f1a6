package unnamed;

import android.view.ViewGroup;

/** Layout params of a staggered grid child; position is the adapter position it shows (-1 for none). */
public class StaggeredLayoutParams extends ViewGroup.MarginLayoutParams {
    public int position = -1;

    public StaggeredLayoutParams(int width, int height) {
        super(width, height);
    }
}
