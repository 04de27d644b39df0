package app.rules

/** What a message asks the user to do next, named as Odoo's activity types. */
enum class IntentType(val label: String) {
    CALL("Call"),
    MEETING("Meeting"),
    EMAIL("Email"),
    FOLLOW_UP("To-Do");

    companion object {
        /** [FOLLOW_UP], Odoo's "To-Do" type, as the follow-up suggestion names it. */
        val TODO: IntentType get() = FOLLOW_UP
    }
}
