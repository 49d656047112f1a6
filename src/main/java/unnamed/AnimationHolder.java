package unnamed;

import android.animation.ValueAnimator;

/**
 * An animator played in a loop, with the fraction it last reached: each end (AnimatorActionListener
 * kind 1) resets the fraction and starts it again.
 */
public final class AnimationHolder {
    public final ValueAnimator animator;
    public float fraction;

    public AnimationHolder(ValueAnimator animator) {
        this.animator = animator;
        animator.addUpdateListener(a -> fraction = a.getAnimatedFraction());
        animator.addListener(new AnimatorActionListener(1, this));
    }

    public void reset() {
        fraction = 0f;
    }
}
