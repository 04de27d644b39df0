package app.state

/** Holds the current settings state that an update starts from. */
class StateHolder(@JvmField var state: Any?)
