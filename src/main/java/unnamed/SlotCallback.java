package unnamed;

/**
 * Each callback receives the int slot index it concerns.
 */
public interface SlotCallback {
    void onSlotAcquired(int i);
    void onSlotReleased(int i);
}
