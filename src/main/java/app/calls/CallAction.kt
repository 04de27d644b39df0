package app.calls

/**
 * The quick-find "Call" button (QuickFindViews): ActionTask2's mode 1, built by its
 * (title, phone, model, id, context, host) constructor: remembers the person as opened, then dials.
 */
typealias CallAction = ActionTask2
