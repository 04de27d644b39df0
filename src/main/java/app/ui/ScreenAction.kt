package app.ui

/** A capture panel action by kind: 19 is the save review's Back (the review goes, the form shows again). */
internal class ScreenAction(private val host: CaptureFormPanel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 19) host.hideReview()
    }
}
