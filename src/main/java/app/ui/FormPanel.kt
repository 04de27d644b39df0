package app.ui

/** A follow-up row's loaded activity form (OptionsBlock.panel) under the name TaskReminderSection casts it to. */
typealias FormPanel = ActivityEditor
