package callback

/** The tap action of a NotificationUi button (callers pass CalendarEventAction, an o5.a_2 = Function0, and lambdas). */
typealias Action = () -> Any?
