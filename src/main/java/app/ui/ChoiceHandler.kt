package app.ui

import outbox.ExitChoice

/** A button of the unsaved-changes card: hands its choice ([index] 0 keep, 1 save, 2 discard) to the card's one [callback]. */
class ChoiceHandler(private val callback: (Any?) -> Any?, private val index: Int) : () -> Any? {
    override fun invoke() = callback(ExitChoice.values()[index])
}
