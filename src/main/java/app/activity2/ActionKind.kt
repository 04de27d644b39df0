package app.activity2

/** The actions a Today item offers, in the order they can be shown. */
enum class ActionKind { CALL, SMS, DONE, SNOOZE, RESCHEDULE, OPEN;

    /** The action's name in a menu and for screen readers. */
    val label: String
        get() = when (this) {
            CALL -> "Call"
            SMS -> "Send a message"
            DONE -> "Mark done"
            SNOOZE -> "Snooze"
            RESCHEDULE -> "Reschedule"
            OPEN -> "Open in Odoo"
        }

    /** The name on the row's own button. */
    val shortLabel: String
        get() = when (this) {
            CALL -> "Call"
            SMS -> "Message"
            DONE -> "Done"
            SNOOZE -> "Snooze"
            RESCHEDULE -> "Move"
            OPEN -> "Open"
        }

    companion object {
        /** The Today builder's names: a chat message to the item's phone, and an activity planned later. */
        @JvmField val WHATSAPP = SMS
        @JvmField val SCHEDULE = SNOOZE
    }
}
