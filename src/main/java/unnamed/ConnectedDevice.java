package unnamed;

/** A device or channel on the link, by its address (StateUpdateFunction kind 5 adds it to the channels). */
public final class ConnectedDevice {
    public final String address;

    public ConnectedDevice(String address) {
        this.address = address;
    }
}
