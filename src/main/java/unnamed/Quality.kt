package unnamed

/** The video quality chosen in Settings, stored by name as "quality"; the order is the segment order. */
enum class Quality { AUTO, SHARP, SMOOTH }
