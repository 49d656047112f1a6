package unnamed;

/** Parts of the service discovery answer, built by StateReducer kinds 0 to 2. */
public final class MessageConstants {
    /** The sensors offered: driving status (13) and night mode (10). */
    public static final StateReducer SENSOR_CONFIG = StateReducer.SENSOR_CONFIG;
    /** The microphone: PCM, 16000 Hz, 16 bits, mono. */
    public static final StateReducer MIC_CONFIG = StateReducer.MIC_CONFIG;
    /** The head unit's make, model, year and names. */
    public static final StateReducer DEVICE_INFO = StateReducer.DEVICE_INFO;
}
