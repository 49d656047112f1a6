package unnamed

/** A setup step's action: the button label and what a tap does. */
data class StepAction(val label: String, val action: () -> Any?)
