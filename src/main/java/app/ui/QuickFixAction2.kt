package app.ui

import app.ui.AssistSettingsPage as RuleEditor

/**
 * QuickFixAction's kinds 1 to 3, which nothing builds, moved here as they were: the settings page
 * has no resize() or pasteInto(), and PasteCallback exists nowhere.
 */
class QuickFixAction2(
    private val subject: RuleEditor,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            1 -> subject.resize()
            // Kinds 1 and 2 do the same thing.
            2 -> subject.resize()
            3 -> subject.pasteInto(PasteCallback(0))
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
