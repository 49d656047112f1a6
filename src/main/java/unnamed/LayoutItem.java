package unnamed;

/**
 * Anything a LayoutBox lists as attached to it; boxes of other nodes are among them.
 */
public interface LayoutItem {
}
