package panels

/** The overlay's capture panel, which a screen read (ActionRunnable2 18) hands its shot to. */
typealias OverlayView = app.ui.CaptureFormPanel
