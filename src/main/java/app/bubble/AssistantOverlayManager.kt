package app.bubble

/** Turning the side rail on: the one object under its fuller name. */
typealias AssistantOverlayManager = app.overlay2.OverlayUtils
