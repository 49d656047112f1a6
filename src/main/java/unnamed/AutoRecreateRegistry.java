/*
 * Makes sure a RecreateRequest exists, checks by reflection that RecreatableComponent has a
 * no-argument constructor, and then adds that class's name to the request's classNames.
 */
package unnamed;

import android.os.Bundle;

public final class AutoRecreateRegistry {
    public final boolean canPerformActions;
    public Bundle savedState;
    public RecreateRequest registry;
    public final ComponentMap pendingClasses = new ComponentMap();

    public AutoRecreateRegistry() {
        this.canPerformActions = true;
    }

    public final void enableAutoRecreate() {

        if (!this.canPerformActions) {

            throw new IllegalStateException("Can not perform this action after onSaveInstanceState".toString());
        }
        RecreateRequest registry = this.registry;
        if (registry == null) {

            // The request is created on the first call and stored, so later calls reuse it; it
            // takes this registry as its argument.
            registry = new RecreateRequest(this);
        }

        this.registry = registry;

        try {

            // An empty parameter list looks up the no-argument constructor, whatever its
            // visibility. If it is missing, the NoSuchMethodException becomes the cause of the
            // IllegalArgumentException below, so no name is recorded.
            RecreatableComponent.class.getDeclaredConstructor(new Class[0]);

        } catch (NoSuchMethodException e) {

            throw new IllegalArgumentException("Class " + RecreatableComponent.class.getSimpleName() + " must have default constructor in order to be automatically recreated", e);
        }

        RecreateRequest current = this.registry;
        if (current != null) {

            String className = RecreatableComponent.class.getName();
            current.classNames.add(className);
        }
    }
}
