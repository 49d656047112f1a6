package unnamed;

/** One touch kept for the Mivevex screen: car coordinates, when it came, and whether it was a press. */
public final class TouchSample {
    public final int x, y;
    public final long time;
    public final boolean down;

    public TouchSample(int x, int y, long time, boolean down) {
        this.x = x;
        this.y = y;
        this.time = time;
        this.down = down;
    }
}
