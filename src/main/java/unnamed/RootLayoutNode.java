package unnamed;

/** The root of a layout tree; NodeBounds ends its walks at the root's boxes. */
public class RootLayoutNode extends LayoutNode {
}
