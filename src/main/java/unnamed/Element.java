package unnamed;

/**
 * What a Transformer takes and gives.
 */
public interface Element {
}
