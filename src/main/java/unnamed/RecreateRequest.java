package unnamed;

import java.util.LinkedHashSet;

/** Names of the classes that registry must recreate, in the order they were added. */
public final class RecreateRequest {
    public final AutoRecreateRegistry registry;
    public final LinkedHashSet<String> classNames = new LinkedHashSet<>();

    public RecreateRequest(AutoRecreateRegistry registry) {
        this.registry = registry;
    }
}
