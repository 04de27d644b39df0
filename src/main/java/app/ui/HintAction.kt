package app.ui

/**
 * One rule row: its key, its text, its level, and an optional hint and detail.
 */
class HintAction(val key: String, val text: String, val style: HintLevel?, val hint: String?, val detail: String?) {
    /** The row's action id ([detail]), e.g. "switch:<type id>"; empty when the row has none. */
    val command: String get() = detail ?: ""
}

/** The hint rows HintBuilder builds are HintActions. */
typealias MenuEntry = HintAction
