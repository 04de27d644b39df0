package app.calls

/** CaptureActions' first constructor keeps in state the task section's calendar-access request, which OpenMainScreenAction 2 runs (DispatchReference 3). */
typealias ScreenCallbacks = DispatchReference
