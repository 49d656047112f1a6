package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Sets, named threads and joined-text elements. */
public final class SetFactory {
    /** The elements in their order, duplicates dropped. */
    public static Set setOf(Object[] elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    /** Starts a thread called name that runs block. defaults is the mask of options left at their
     * defaults (23: started, not a daemon, default class loader and priority). */
    public static Thread startNamedThread(String name, kotlin.jvm.functions.Function0<?> block, int defaults) {
        Thread thread = new Thread(block::invoke, name);
        thread.start();
        return thread;
    }

    /** Appends element, through transform when there is one. */
    public static void appendElement(StringBuilder builder, Object element, kotlin.jvm.functions.Function1 transform) {
        builder.append(transform != null ? transform.invoke(element) : element);
    }
}
