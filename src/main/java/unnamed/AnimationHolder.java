package unnamed;

import android.animation.ValueAnimator;

/**
 * An animator played in a loop: each end (AnimatorActionListener kind 1) starts it again.
 */
public final class AnimationHolder {
    public final ValueAnimator animator;

    public AnimationHolder(ValueAnimator animator) {
        this.animator = animator;
        animator.addListener(new AnimatorActionListener(1, this));
    }

    public void reset() {
    }
}
