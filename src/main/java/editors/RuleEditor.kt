package editors

/** The formatting checks of a rule: [store] takes the fixes, [checker] holds the findings, [status] the last result. */
class RuleEditor(val store: Any?, val checker: Any?) {
    var status: String? = null

    /** Draws the checks again. */
    var onRefresh: (() -> Unit)? = null

    fun showResult(message: String) {
        status = message
        refresh()
    }

    fun refresh() {
        onRefresh?.invoke()
    }
}
