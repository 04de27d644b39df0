package app.ui

/** A hint row's action, as a tap on it (ActionTask2 6) reads it: the [HintAction] whose [HintAction.command] it runs. */
typealias ActionItem = HintAction
