package unnamed;

import com.google.android.material.carousel.CarouselLayoutManager;

/**
 * Posted by CarouselLayoutChangeListener, with kind 1, once a carousel's list changed size; the
 * stand-in carousel has nothing to lay out again.
 */
public final class CarouselRelayoutTask implements Runnable {
    public CarouselRelayoutTask(int kind, CarouselLayoutManager carousel) {
    }

    @Override
    public void run() {
    }
}
