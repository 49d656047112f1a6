package unnamed;

/** Marks an activity that handles results of the activities it starts. */
public interface ResultHandler {
}
