package unnamed;

/** The Unit value: what a function that returns nothing gives back. */
public final class UnitValue {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;
}
