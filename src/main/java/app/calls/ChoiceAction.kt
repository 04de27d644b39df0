package app.calls

import app.capture.model.CaptureMode2
import app.capture.model.DupeMatch
import app.capture.model.RecordSelection
import app.ui.DuplicateCheckPanel

/**
 * One choice chip of the duplicate warning (DuplicateCheckPanel, kind 12): makes [choice] the way
 * the capture is saved against [match] (for NEW the match is not kept), then redraws the warning.
 */
class ChoiceAction(
    val panel: DuplicateCheckPanel,
    val choice: CaptureMode2,
    val match: DupeMatch,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        (panel.fieldMap as RecordSelection).setState(choice, match.id)
        panel.rebuild()
        return Unit
    }
}
