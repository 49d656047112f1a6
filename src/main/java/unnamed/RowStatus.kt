package unnamed

/** A status row's state: done, still to do, or at fault. */
enum class RowStatus { OK, WAIT, BAD }
