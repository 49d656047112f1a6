/*
 * Abstract base with one update hook for subclasses to implement.
 */
package unnamed;

public abstract class Updatable {
    public abstract void update();
}
