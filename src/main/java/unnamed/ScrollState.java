/*
 * Holds a position index within a parent ScrollContainer and four int values, each 0 until
 * assigned.
 */
package unnamed;

public final class ScrollState {
    public final int index;
    public final ScrollContainer parent;
    public int current;
    public int lower;
    public int upper;
    public int previous;

    public ScrollState(int index, ScrollContainer parent) {
        this.index = index;
        this.parent = parent;
    }
}
