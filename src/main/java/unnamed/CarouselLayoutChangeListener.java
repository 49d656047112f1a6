/*
 * Posts a CarouselRelayoutTask with code 1 for the held carousel whenever a view's laid-out bounds
 * change.
 */
package unnamed;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselLayoutChangeListener implements View.OnLayoutChangeListener {
    public final CarouselLayoutManager carousel;

    @Override
    public final void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        // A layout pass that leaves all four edges unchanged posts nothing. View.post runs the
        // task later on the UI thread instead of inside this layout callback.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            view.post(new CarouselRelayoutTask(1, this.carousel));
        }
    }

    public CarouselLayoutChangeListener(final CarouselLayoutManager carousel) {
        this.carousel = carousel;
    }
}
