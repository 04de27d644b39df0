package app.ui

/**
 * The setup wizard's listeners. Kind 0 is told of connection changes (SessionManager) and redraws
 * the current step; kind 1 keeps the Odoo address typed on the connect step; any other kind
 * redraws.
 */
class SetupListener(private val owner: SetupScreen, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            // Connection changes can arrive off the main thread: the redraw is posted to the page.
            0 -> owner.body.post { owner.refresh(false, true) }
            1 -> owner.address = value as String
            else -> owner.refresh(false, true)
        }
    }
}
