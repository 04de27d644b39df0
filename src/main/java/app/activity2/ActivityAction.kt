package app.activity2

/** The Today list's actions under the name its builder uses (WHATSAPP = SMS, SCHEDULE = SNOOZE). */
typealias ActivityAction = ActionKind
