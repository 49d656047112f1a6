package unnamed;

/** Ints from first to last by step. */
public class IntProgression {
    public final int first, last, step;

    public IntProgression(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }
}
