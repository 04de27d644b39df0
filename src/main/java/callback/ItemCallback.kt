package callback

/** Told the index of the picked item of a NotificationUi list (MeetingPanel passes ActionHandler2, which reads the index). */
typealias ItemCallback = (Any?) -> Any?
