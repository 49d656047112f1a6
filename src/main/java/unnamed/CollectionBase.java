package unnamed;

/** Base of read-only collections. */
public abstract class CollectionBase extends java.util.AbstractCollection<Object> {
}
