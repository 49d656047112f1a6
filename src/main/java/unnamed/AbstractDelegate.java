/*
 * Abstract subclass of CustomResources that adds no members of its own.
 */
package unnamed;

public abstract class AbstractDelegate extends CustomResources {
}
