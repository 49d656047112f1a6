/*
 * Single-method interface that starts a load, given a LoadCallback.
 */
package unnamed;

public interface ResultCallback {
    void load(LoadCallback callback);
}
