package app.capture

/** The capture module's connection is the session manager's client. */
typealias CaptureModule = app.capture.model.SessionManager
