/*
 * Lifecycle calls and an output sink setter for one component.
 */
package unnamed;

public interface Listener {
    void start();
    void stop();
    void pause();
    void resume();
    void setOutput(OutputSink output);
}
