/*
 * Callback notified with an integer slot when it is acquired and when released.
 */
package unnamed;

public interface SlotCallback {
    void onSlotAcquired(int slot);
    void onSlotReleased(int slot);
}
