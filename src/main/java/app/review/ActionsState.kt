package app.review

/** The owner of the match panel's adapter: the screen controller holding the capture review. */
typealias ActionsState = app.actions.ScreenController
