package unnamed;

/** A function of one argument: Kotlin's (Any?) -> Any?. */
public interface Function1 extends kotlin.jvm.functions.Function1<Object, Object> {
}
