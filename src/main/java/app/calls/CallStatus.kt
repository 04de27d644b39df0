package app.calls

/**
 * Whether call detection can run (CallOverlayManager.getStatus); the call history reads the
 * ordinal: this build without phone features, switched off, a permission missing, running.
 */
enum class CallStatus { UNAVAILABLE, DISABLED, PERMISSION_MISSING, ACTIVE }
