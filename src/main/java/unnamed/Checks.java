package unnamed;

/** Null and argument checks, byte and stream helpers, and the licence state. */
public class Checks {
}
