package overlay

/** Turning the side rail on: the one object under its fuller name. */
typealias BubbleHelper = app.overlay2.OverlayUtils
