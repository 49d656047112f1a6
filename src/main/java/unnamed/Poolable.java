package unnamed;

/** Marks objects that an ObjectPool may hold without the duplicate check. */
public interface Poolable {
}
