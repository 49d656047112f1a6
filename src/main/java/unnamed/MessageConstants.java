package unnamed;

/** Parts of the service discovery answer, built by StateReducer kinds 0 to 2. */
public final class MessageConstants {
    /** The sensors offered: driving status (13) and night mode (10). */
    public static final StateReducer SENSOR_CONFIG = StateReducer.VERSION_REQUEST;
    /** The microphone: PCM, 16000 Hz, 16 bits, mono. */
    public static final StateReducer MEDIA_CONFIG = StateReducer.AUDIO_CONFIG;
    /** The head unit's make, model, year and names. */
    public static final StateReducer VIDEO_DISPLAY = StateReducer.DEVICE_INFO;
}
