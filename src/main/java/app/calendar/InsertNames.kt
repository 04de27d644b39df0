package app.calendar

// The outcomes of adding an event (CreateEventResult) under the names the calendar check uses.
internal typealias Inserted = Created
typealias InsertFailed = MessageFailure
typealias InsertNeedsAction = InvalidDraft
