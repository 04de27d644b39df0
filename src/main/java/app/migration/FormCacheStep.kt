package app.migration

/** Moves the form-cache files of the legacy keys to the company's scope (TaskRunner kind 4). */
internal typealias FormCacheStep = app.ui.TaskRunner
