package app.settings2

/** What this build of the app includes. */
object FeatureFlags {
    /** Phone-call features (call card, call log, call shortcuts) are part of this build. */
    const val callsEnabled = true
}
