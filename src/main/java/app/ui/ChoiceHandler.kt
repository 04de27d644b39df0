package app.ui

/** A button of a choice card: hands its [index] to the card's one [callback]. */
class ChoiceHandler(private val callback: (Any?) -> Any?, private val index: Int) : () -> Any? {
    override fun invoke() = callback(index)
}
