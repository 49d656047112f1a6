package unnamed;

/** A function of one argument, the same shape as Function1. */
public interface SingleArgFunction extends Function1 {
}
