/*
 * Finds how far a layout box can move once the boxes tied to it are followed. minReach returns the
 * smallest reachable position and maxReach the largest. Both recurse into child boxes of other
 * nodes, shifting the constraint by each child's offset. Both also cross between the moving node's
 * start and end boxes, which sit spacing() apart. A box owned by a RootLayoutNode returns the
 * constraint unchanged.
 */
package unnamed;

import java.util.ArrayList;

public final class NodeBounds {

    public LayoutNode layout;
    public ArrayList children;

    public static long minReach(LayoutBox box, long constraint) {
        LayoutNode nodeBeingMoved = box.owner;
        if (nodeBeingMoved instanceof RootLayoutNode) {
            return constraint;
        }
        long minimum = constraint;
        ArrayList siblings = box.children;
        for (int i = 0, siblingCount = siblings.size(); i < siblingCount; i++) {
            LayoutItem item = (LayoutItem) siblings.get(i);
            if (item instanceof LayoutBox && ((LayoutBox) item).owner != nodeBeingMoved) {
                // Follow boxes of other nodes that are attached to this one.
                minimum = Math.min(minimum, minReach(((LayoutBox) item), ((LayoutBox) item).offset + constraint));
            }
        }
        // From the end box, the start box must sit spacing() earlier. For example, constraint 100
        // and spacing 30 give reach 70. Both the start box's own reach and 70 minus
        // startBox.offset then bound the minimum.
        if (box == nodeBeingMoved.endBox) {
            long requiredDistance = nodeBeingMoved.spacing();
            LayoutBox startBox = nodeBeingMoved.startBox;
            long reach = constraint - requiredDistance;
            minimum = Math.min(Math.min(minimum, minReach(startBox, reach)), reach - startBox.offset);
        }
        return minimum;
    }

    public static long maxReach(LayoutBox box, long constraint) {
        LayoutNode nodeBeingMoved = box.owner;
        if (nodeBeingMoved instanceof RootLayoutNode) {
            return constraint;
        }
        long maximum = constraint;
        ArrayList siblings = box.children;
        for (int i = 0, indexMax = siblings.size(); i < indexMax; i++) {
            LayoutItem item = (LayoutItem) siblings.get(i);
            if (item instanceof LayoutBox && ((LayoutBox) item).owner != nodeBeingMoved) {
                // Follow boxes of other nodes that are attached to this one.
                maximum = Math.max(maximum, maxReach(((LayoutBox) item), ((LayoutBox) item).offset + constraint));
            }
        }
        // Mirror of minReach: from the start box, the end box lies spacing() beyond the
        // constraint, and its offset is subtracted from that reach.
        if (box == nodeBeingMoved.startBox) {
            long requiredDistance = nodeBeingMoved.spacing();
            LayoutBox endBox = nodeBeingMoved.endBox;
            long reach = constraint + requiredDistance;
            maximum = Math.max(Math.max(maximum, maxReach(endBox, reach)), reach - endBox.offset);
        }
        return maximum;
    }

}
