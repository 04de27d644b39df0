package app.calls

/** Holds the [action] a tap runs. */
class ActionHolder(val action: () -> Any?)
