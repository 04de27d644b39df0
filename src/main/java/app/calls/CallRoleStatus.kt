package app.calls

/** The call-screening role for this app: not offered on this phone, held, or offered but not held. */
enum class CallRoleStatus {
    UNAVAILABLE, HELD, NOT_HELD;

    /** Screening is on only while the app holds the role. */
    val enabled: Boolean get() = this == HELD
}
