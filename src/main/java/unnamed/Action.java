package unnamed;

/** Base of the project's function objects (a lambda's class). */
public abstract class Action {
}
