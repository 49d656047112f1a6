package unnamed

/** The three cuts of the bundled typeface that UiBuilder sets text in. */
enum class FontWeight { REGULAR, MEDIUM, SEMIBOLD }
