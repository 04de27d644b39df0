package app.calls

/** Told about what happens to a call's overlay window (OverlayWindow). */
interface OverlayListener
