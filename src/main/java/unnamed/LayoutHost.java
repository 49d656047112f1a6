package unnamed;

/**
 * Marks an activity that hosts the layouts built in code.
 */
public interface LayoutHost {
}
