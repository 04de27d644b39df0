package app.calls

/**
 * A Today row's buttons: ActionTask kind 19 runs the row's own action, kind 20 opens the sheet of
 * all its actions.
 */
typealias RowActionTask = ActionTask
