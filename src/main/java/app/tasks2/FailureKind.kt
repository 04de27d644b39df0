package app.tasks2

/**
 * Why connecting Google Tasks failed, with the set-up [step] (1 to 6) it points to; 0 points to
 * no step.
 */
enum class FailureKind(val step: Int) {
    NOT_REGISTERED(4),
    SCOPE_REFUSED(5),
    NO_TOKEN(6),
    CANCELLED(6),
    CLOSED_UNKNOWN(6),
    SIGN_IN_REQUIRED(6),
    NO_PLAY_SERVICES(0),
    PLAY_SERVICES_OFF(0),
    PLAY_SERVICES_OLD(0),
    API_UNAVAILABLE(0),
    OFFLINE(0),
    TIMEOUT(0),
    GOOGLE_ERROR(0),
    OTHER(0),
}
