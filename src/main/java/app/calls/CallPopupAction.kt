package app.calls

/**
 * The caller card's close action for [popup] (kind 0, the only one): the call shown is marked
 * dismissed, so later updates of that call leave the card hidden, and the card is taken down.
 */
class CallPopupAction(val kind: Int, val popup: CallPopup) : () -> Unit {
    override fun invoke() {
        popup.dismissedId = popup.shownId
        popup.dismiss()
    }
}
