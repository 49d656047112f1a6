package unnamed;

/**
 * Type of the values field of a MapCollections, which nothing assigns.
 */
public final class MapValuesView {
}
