package unnamed;

import java.util.ArrayList;

/**
 * One edge (start or end) of a LayoutNode along an axis, offset from the box it is attached to.
 */
public final class LayoutBox implements LayoutItem {
    public final LayoutNode owner;
    // LayoutItems attached to this box
    public final ArrayList children = new ArrayList();
    public int offset;

    public LayoutBox(LayoutNode owner) {
        this.owner = owner;
    }
}
