package app.screens

/** What the tab does with the task once its write succeeded (origin 2 flips the shown priority). */
typealias WorkCallback = app.ui.ActivityItemUpdater
