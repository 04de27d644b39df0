package app.capture.model

/** Which step of the web login the browser is on. */
enum class BoundMode { AUTO, SSO, AUTHENTICATOR, SIGNUP, RESET, SYSTEM, SCAN, PROBING, ENTERED }
