package app.ui

/** A setup step under the name the checklist builders use. */
typealias ChecklistItem = ChecklistSource
