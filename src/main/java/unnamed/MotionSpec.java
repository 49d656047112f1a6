/*
 * Turns an animator resource into motion data stored per property. The resource is inflated; an
 * AnimatorSet contributes its direct children, and a lone animator is wrapped in a one-element
 * list. createFromAnimators then records, under each ObjectAnimator's property name, its
 * PropertyValuesHolder array in propertyValues and a MotionTiming in timings. Equality, hashing
 * and the string form read timings only.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

public final class MotionSpec {
   public final Graph timings = new Graph();
   public final Graph propertyValues = new Graph();

   /**
    * Every exception is caught here, logged with the ID in hex (ID 255 logs as #0xff) and turned
    * into null. That includes the IllegalArgumentException thrown by createFromAnimators for a
    * non-ObjectAnimator; a null inflation result also gives null.
    */
   public static MotionSpec createFromResource(Context context, int resId) {
      try {
         Animator animator = AnimatorInflater.loadAnimator(context, resId);
         if (animator instanceof AnimatorSet) {
            // Only direct children are taken, so a nested AnimatorSet child fails the
            // ObjectAnimator check and the whole load returns null.
            return createFromAnimators(((AnimatorSet)animator).getChildAnimations());
         } else if (animator != null) {
            ArrayList animators = new ArrayList();
            animators.add(animator);
            return createFromAnimators(animators);
         } else {
            return null;
         }
      } catch (Exception e) {
         Log.w("MotionSpec", "Can't load animation resource ID #0x" + Integer.toHexString(resId), e);
         return null;
      }
   }

   /**
    * Throws on the first animator that is not an ObjectAnimator, before later ones are read; an
    * empty list gives a spec with nothing recorded.
    */
   public static MotionSpec createFromAnimators(ArrayList animators) {
      MotionSpec spec = new MotionSpec();
      int size = animators.size();

      for (int i = 0; i < size; i++) {
         Animator animator = (Animator)animators.get(i);
         if (!(animator instanceof ObjectAnimator)) {
            String message = "Animator must be an ObjectAnimator: " + animator;
            throw new IllegalArgumentException(message);
         }

         ObjectAnimator objectAnimator = (ObjectAnimator)animator;
         String propertyName = objectAnimator.getPropertyName();
         PropertyValuesHolder[] values = objectAnimator.getValues();
         spec.propertyValues.put(propertyName, values);
         propertyName = objectAnimator.getPropertyName();
         long startDelay = objectAnimator.getStartDelay();
         long timingDuration = objectAnimator.getDuration();
         TimeInterpolator interpolator = objectAnimator.getInterpolator();
         // Platform interpolators are swapped for their shared counterparts; others are kept.
         TimeInterpolator timingInterpolator;
         // A null interpolator also takes the ACCELERATE_DECELERATE branch. Because matching uses
         // instanceof, subclasses and configured instances are replaced by the shared
         // interpolator, so their own settings are not kept.
         if (!(interpolator instanceof AccelerateDecelerateInterpolator) && interpolator != null) {
            if (interpolator instanceof AccelerateInterpolator) {
               timingInterpolator = Interpolators.ACCELERATE;
            } else if (interpolator instanceof DecelerateInterpolator) {
               timingInterpolator = Interpolators.DECELERATE;
            } else {
               timingInterpolator = interpolator;
            }
         } else {
            timingInterpolator = Interpolators.ACCELERATE_DECELERATE;
         }

         MotionTiming timing = new MotionTiming();
         // These defaults (mode 1 is ValueAnimator.RESTART) are overwritten just below by the
         // animator's own repeat count and mode.
         timing.repeatCount = 0;
         timing.repeatMode = 1;
         timing.startDelay = startDelay;
         timing.duration = timingDuration;
         timing.interpolator = timingInterpolator;
         timing.repeatCount = objectAnimator.getRepeatCount();
         timing.repeatMode = objectAnimator.getRepeatMode();
         spec.timings.put(propertyName, timing);
      }

      return spec;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof MotionSpec)) {
         return false;
      } else {
         MotionSpec other = (MotionSpec)o;
         return this.timings.equals(other.timings);
      }
   }

   @Override
   public int hashCode() {
      return this.timings.hashCode();
   }

   @Override
   public String toString() {
      // Includes the identity hash in hex, so two equal specs still print differently.
      return '\n' + MotionSpec.class.getName() + '{' + Integer.toHexString(System.identityHashCode(this)) + " timings: " + this.timings + "}\n";
   }
}
