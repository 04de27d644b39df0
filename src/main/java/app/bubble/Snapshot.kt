package app.bubble

/** One reading of the sensors and settings the bubble's visibility is decided from. */
data class Snapshot(
    val screenOn: Boolean,
    val locked: Boolean,
    val landscape: Boolean,
    val landscapeEligible: Boolean,
    val bars: BarsState,
    val mediaPlaying: Boolean,
    val inCall: Boolean,
    val callCardVisible: Boolean,
    val interacting: Boolean,
    val edgeTabRequested: Boolean,
    val enabled: Boolean,
)
