package app.ui

/** The page host a task save runs through (RemoteSyncTask's navigator: its signed-in client). */
typealias TaskComposer = Navigator
