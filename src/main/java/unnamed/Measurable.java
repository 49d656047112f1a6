/*
 * Base type for objects that report their size as an int.
 */
package unnamed;

public abstract class Measurable {
    public abstract int size();
}
