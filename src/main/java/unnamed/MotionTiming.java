/*
 * Holds the timing of one animated property in mutable fields. equals, hashCode and toString each
 * use all five fields, so two timings that match field by field compare equal and hash alike.
 */
package unnamed;

import android.animation.TimeInterpolator;

import java.util.Objects;

/** Timing of one animated property; equal when every field is equal. */
public final class MotionTiming {
    public long startDelay;
    public long duration;
    public TimeInterpolator interpolator;
    public int repeatCount;
    public int repeatMode;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MotionTiming)) {
            return false;
        }
        MotionTiming t = (MotionTiming) o;
        // Interpolators are compared with their own equals through Objects.equals, so a null
        // interpolator matches only another null.
        return startDelay == t.startDelay && duration == t.duration && repeatCount == t.repeatCount
                && repeatMode == t.repeatMode && Objects.equals(interpolator, t.interpolator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDelay, duration, interpolator, repeatCount, repeatMode);
    }

    @Override
    public String toString() {
        return "MotionTiming{delay: " + startDelay + " duration: " + duration + " interpolator: "
                + interpolator + " repeatCount: " + repeatCount + " repeatMode: " + repeatMode + "}";
    }
}
