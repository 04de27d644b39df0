package app.capture.model

/** Connection changes told to the connection listeners. */
enum class Mode { CONNECTED, DISCONNECTED, SESSION_LOST, SESSION_CHANGED }
