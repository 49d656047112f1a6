package unnamed;

import com.google.android.material.carousel.CarouselLayoutManager;

/**
 * Lays a carousel out again once its list changed size (CarouselLayoutChangeListener posts it with
 * kind 1).
 */
public final class CarouselRelayoutTask implements Runnable {
    public final int kind;
    public final CarouselLayoutManager carousel;

    public CarouselRelayoutTask(int kind, CarouselLayoutManager carousel) {
        this.kind = kind;
        this.carousel = carousel;
    }

    @Override
    public void run() {
        carousel.requestLayout();
    }
}
