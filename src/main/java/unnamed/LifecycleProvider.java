package unnamed;

/**
 * Marks an object that has a lifecycle (an activity).
 */
public interface LifecycleProvider {
}
