package unnamed

/** A setup step's action: the button label and what a tap does. */
data class IconPair(val label: String, val action: ClickAction)
