package app.calls

/** The screens' one-argument callbacks (app.home), as CaptureActions' first constructor keeps them in state. */
typealias ScreenCallbacks = app.home.ScreenCallbacks
