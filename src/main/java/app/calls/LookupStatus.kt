package app.calls

/**
 * Outcome of a number lookup in Odoo (FOUND to NO_PERMISSION), and the states the call card shows
 * for it (WAITING_NUMBER to LOOKING_UP, see InCallModel.displayState).
 */
enum class LookupStatus {
    FOUND,
    NOT_FOUND,
    UNKNOWN_NUMBER,
    NOT_CONNECTED,
    OFFLINE,
    ERROR,
    NO_PERMISSION,
    WAITING_NUMBER,
    HIDDEN,
    KNOWN,
    UNKNOWN_ASK,
    LOOKING_UP,
}
