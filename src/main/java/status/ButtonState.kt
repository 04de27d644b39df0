package status

/** The "+" button's state as the service shows it: [active] while a capture runs. */
class ButtonState(val active: Boolean)
