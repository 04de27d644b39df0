package app.ui

/**
 * A message composer's send state (Callback2 kind 2): the page [host] it shows hints on, whether
 * the first send may go through [onSubmit] ([canSend]), the text last typed, and whether that first
 * send went ([sent]) or a later one is running ([busy]).
 */
class TextStyle2(val host: Navigator, val canSend: Boolean, private val onSubmit: (String) -> Unit) {
    var text: String = ""
    var sent: Boolean = false
    var busy: Boolean = false

    /** Hands the typed [text] to the composer's first-send action. */
    fun submit() = onSubmit(text)
}
