package app.ui

/** The company advice shown on the capture form ([owner]) as its "company" notice. */
class AdvisorBanner(val owner: CaptureFormPanel) {
    /** Shows [text] with [label] for [action]; a null text takes the advice away. */
    fun show(text: String?, label: String?, action: AdvisorAction?) {
        owner.showNotice("company", text, 0, if (label != null && action != null) label to action else null)
    }
}
