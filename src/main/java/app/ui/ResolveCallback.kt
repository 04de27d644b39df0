package app.ui

/**
 * The duplicate warning's callbacks into the capture form (DuplicateCheckPanel's h and j): the
 * CaptureFormPanel's ScreenActions, as ToggleAction2 (run: check again) and ActivityDraft 25
 * (onPicked: a record was picked) cast them.
 */
typealias ResolveCallback = ScreenActions
