package shared

/** Holds the [navigator] of the screen a finished action reports back to. */
class NavigatorHolder(val navigator: Any?)
