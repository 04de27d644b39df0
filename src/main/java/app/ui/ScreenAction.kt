package app.ui

/**
 * A capture panel action by kind: 19 is the save review's Back (the review goes, the form shows
 * again); after a queued save (SavedOfflinePanel) 20 opens Pending saves, 21 starts another
 * capture and 22 closes the panel.
 */
internal class ScreenAction(private val host: CaptureFormPanel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            19 -> host.hideReview()
            20 -> host.navigateTo(PendingSavesView())
            21 -> host.onClearClicked()
            22 -> host.close()
        }
    }
}
