package layers

/** The listener of a background change's outcome, as [overlay.StatusReporter] is. */
typealias LayerListener = overlay.StatusReporter
