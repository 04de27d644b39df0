package app.ui

/**
 * The capture panel's one-argument callbacks under the quick sheet's name: the same merged class
 * as [ActionHandler] (2 a picked record type, 3 a picked catalogue entry, 6 the unsaved-changes
 * choice).
 */
internal typealias ScreenCallback = ActionHandler
