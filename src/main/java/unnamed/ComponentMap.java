package unnamed;

/**
 * Components by name, for AutoRecreateRegistry.
 */
public final class ComponentMap extends CompactArrayMap {
}
