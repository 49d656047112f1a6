package unnamed;

/** Two values, a key and its value. */
public final class KeyValuePair {
    public final Object first, second;

    public KeyValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
