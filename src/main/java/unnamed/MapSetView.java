package unnamed;

/**
 * Type of the key set and entry set fields of a MapCollections, which nothing assigns.
 */
public final class MapSetView {
}
