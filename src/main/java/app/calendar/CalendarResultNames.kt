package app.calendar

// The calendar results under the names CaptureActions (rules/BatchState.kt) uses.
typealias CalendarAccessResult = CalendarActivation
internal typealias EventCreated = Created
typealias EventAlreadyExists = AlreadyCreated
typealias SimilarEventExists = DuplicateFound
typealias EventRejected = InvalidDraft
