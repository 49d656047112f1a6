/*
 * Abstract subclass of Checks that declares no members of its own.
 */
package unnamed;

public abstract class ExtendedIntrinsics extends Checks {
}
