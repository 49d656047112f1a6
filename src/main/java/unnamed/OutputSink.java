package unnamed;

/** Where a Listener's output goes. */
public interface OutputSink {
}
