package app.activity3

/** The activity a draft saves: its summary, due date, type, assignee and note. */
typealias ActivityRequest = app.capture.model.FollowUp
