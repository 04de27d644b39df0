package app.overlay2

/**
 * What turning the side rail on gave: [request], why it cannot start (null when it runs), and a
 * [message] for the user (the battery warning, for one).
 */
class OverlayResult(val request: FailureKind?, val message: String?)
