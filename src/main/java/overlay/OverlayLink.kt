package overlay

/** The running overlay service's static side, under the names some callers use. */
typealias OverlayLink = app.overlay.OverlayServiceHelper
typealias OverlayBus = app.overlay.OverlayServiceHelper

/** A capture handed to the capture form: the screen's text, picture and where it came from. */
typealias CaptureDraft = app.overlay.CaptureRequest
