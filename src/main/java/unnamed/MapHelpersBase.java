package unnamed;

/** Base of the map builders. */
public abstract class MapHelpersBase {
}
