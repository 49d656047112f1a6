package unnamed;

/** Base of the function objects that take arguments (a lambda's class). */
public abstract class FunctionBase {
}
