package app.state

/** The save options a form shows ([options]) and the listener (an OptionsListener) told when a box changes them. */
class OptionsBinding(@JvmField var options: Any?, @JvmField val listener: Any?)
