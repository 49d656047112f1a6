package unnamed;

import java.util.ArrayDeque;

/** The recent touches, oldest first. Callers lock the window itself while using it. */
public final class SampleWindow {
    public final ArrayDeque<TouchSample> items = new ArrayDeque<>();
    public int size;

    public void add(TouchSample sample) {
        items.addLast(sample);
        size = items.size();
    }

    public void removeOldest() {
        items.pollFirst();
        size = items.size();
    }
}
