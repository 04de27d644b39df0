package app.ui

/**
 * Runs one editor action chosen by its code and returns its result, or Unit for side-effect-only
 * actions.
 */
class EditorActionDispatcher(
    private val host: CaptureFormPanel,
    private val action: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (action) {
        0 -> host.getInputField().text.toString()
        1 -> { host.cancelPendingAnimation(); host.discardAndClose(); Unit }
        2 -> { host.cancelPendingAnimation(); host.hideKeyboard(); host.submitDraft(false, ActionHandler(host, 2)); Unit }
        3 -> {
               // The query is capped at 300 characters of the input.
               val nodeId = host.getInputField().text.toString().take(300)
               SearchModel(
                   nodeId = nodeId
               )
        }
        5 -> DraftRestorer(host::restoreDraft)
        8 -> { host.handler.removeCallbacks(host.cacheSlot)
               host.clearSession()
               host.loadCapture(null, null)
               Unit }
        10 -> { host.retryQueue(); Unit }
        12 -> { host.handler.removeCallbacks(host.cacheSlot)
                host.clearSession()
                host.loadCapture(null, null)
                Unit }
        13 -> { host.retryQueue(); Unit }
        17 -> { host.retryQueue(); Unit }
        // Kinds 4, 6, 7, 9, 11, 14-16 and 18 are in EditorActionDispatcher2.
        4, 6, 7, 9, 11, 14, 15, 16, 18 -> throw UnsupportedOperationException("EditorActionDispatcher kind $action")
        else -> { host.handler.removeCallbacks(host.cacheSlot)
                  host.clearSession()
                  host.loadCapture(null, null)
                  Unit }
    }
}
