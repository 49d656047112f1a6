/*
 * Abstract subclass of Checks that adds no members of its own.
 */
package unnamed;

public abstract class AbstractIntrinsics extends Checks {
}
