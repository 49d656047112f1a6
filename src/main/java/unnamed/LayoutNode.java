package unnamed;

/**
 * One widget laid out along an axis: its start and end boxes, and its size once known.
 */
public class LayoutNode {
    public final LayoutBox startBox = new LayoutBox(this);
    public final LayoutBox endBox = new LayoutBox(this);
    // resolved size, 0 until known
    public long size;

    /** Distance the end box keeps from the start box. */
    public long spacing() {
        return size;
    }
}
