/*
 * Immutable value holding a step's title, body, done flag, optional action and guide text.
 * Equality, hashing and the text form all cover the five fields. The constructor passes only guide
 * through Checks.checkParameter. hashCode calls hashCode on title, body and guide directly, so
 * those three must be non-null there; only action may be null.
 */
package unnamed;

public final class Step {
    public final String title;

    public final String body;

    public final boolean done;

    public final StepAction action;

    public final String guide;

    public Step(String title, String body, boolean done, StepAction action, String guide) {
        Checks.checkParameter(guide, "guide");
        this.title = title;
        this.body = body;
        this.done = done;
        this.action = action;
        this.guide = guide;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A subclass can't exist since Step is final, so this rejects null and every other type.
        if (!(other instanceof Step)) {
            return false;
        }
        Step otherStep = (Step) other;
        if (!Checks.areEqual(this.title, otherStep.title)) {
            return false;
        }
        if (!Checks.areEqual(this.body, otherStep.body)) {
            return false;
        }
        if (this.done != otherStep.done) {
            return false;
        }
        if (!Checks.areEqual(this.action, otherStep.action)) {
            return false;
        }
        if (!Checks.areEqual(this.guide, otherStep.guide)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in equals order with a multiplier of 31. A null action adds 0, so equal
        // steps always hash alike.
        int result = this.title.hashCode();
        result = result * 31 + this.body.hashCode();
        result = result * 31 + Boolean.hashCode(this.done);
        StepAction action = this.action;
        result = result * 31 + (action == null ? 0 : action.hashCode());
        result = result * 31 + this.guide.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Step(title=" + this.title + ", body=" + this.body + ", done=" + this.done + ", action=" + this.action + ", guide=" + this.guide + ")";
    }
}
