package unnamed;

/** One step of a hash fold: (hash of value + result) * factor. */
public final class HashMix {
    public static int mix(int value, int result, int factor) {
        return (Integer.hashCode(value) + result) * factor;
    }
}
