package unnamed;

/**
 * A directed graph as a map from each node to the list of nodes it has edges to (UiBuilder walks
 * it); MotionSpec keeps its per-property tables in the same kind of map.
 */
public final class Graph extends CompactArrayMap {
}
