package app.health

/** Call features' health: call screening is on, and every permission the call features need is granted. */
data class CallsHealth(
    val screeningEnabled: Boolean,
    val permissionsGranted: Boolean,
) {
    /** The call features are switched on. */
    val enabled: Boolean get() = screeningEnabled

    /** Every permission they need is granted. */
    val granted: Boolean get() = permissionsGranted
}
