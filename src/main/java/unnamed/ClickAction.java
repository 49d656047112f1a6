package unnamed;

/** A function of no arguments: Kotlin's () -> Any?. */
public interface ClickAction extends kotlin.jvm.functions.Function0<Object> {
}
