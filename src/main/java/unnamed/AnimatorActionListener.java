/*
 * Routes one set of animator callbacks to one of several behaviors chosen by kind, casting the
 * shared target to the type that kind expects. Kind 0 clears the t and j fields of an
 * ActionBarOverlayLayout on both cancel and end. Kind 1 resets an AnimationHolder and starts its
 * animator again on end. Kind 2 clears h on a HideBottomViewOnScrollBehavior. Any other kind calls
 * finish on an AnimationCallback and detaches this listener.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;

public final class AnimatorActionListener extends AnimatorListenerAdapter {
    /**
     * Selects both the branch and the cast applied to target, so a target whose type does not
     * match its kind fails with ClassCastException at the first callback.
     */
    public final int kind;
    public final Object target;

    public AnimatorActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        switch (this.kind) {
            case 0:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) this.target;
                actionBarOverlayLayout.t = null;
                actionBarOverlayLayout.j = false;
                return;
            // Only kind 0 reacts to cancel; the other kinds act only in onAnimationEnd.
            default:
                super.onAnimationCancel(animator);
                return;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.kind) {
            case 0:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) this.target;
                actionBarOverlayLayout.t = null;
                actionBarOverlayLayout.j = false;
                return;
            case 1:
                AnimationHolder animationHolder = (AnimationHolder) this.target;
                animationHolder.reset();
                // The same animator starts again from its own end callback, so each completed run
                // begins another.
                animationHolder.animator.start();
                return;
            case 2:
                ((HideBottomViewOnScrollBehavior) this.target).h = null;
                return;
            default:
                AnimationCallback animationCallback = (AnimationCallback) this.target;
                animationCallback.finish();
                // Detaching keeps a later run of the same animator from calling finish a second
                // time.
                animator.removeListener(this);
                return;
        }
    }
}
