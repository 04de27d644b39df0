package app.capture

/** The state of the capture card. */
typealias CaptureState = app.assist.state.CardState
