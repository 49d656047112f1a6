package unnamed;

/** One touch as the car sends it: its action (1 up, 2 down, 3 move, 4 none) and car coordinates. */
public final class TouchEvent {
    public final int action, x, y;

    // The value and the fifth field of the car's message are not kept.
    public TouchEvent(int action, int x, int y, int value, int extra) {
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
