package app.calls

import app.odoo.sync2.OdooAdapter
import app.ui3.Tone
import odoo.ProgressSink

/**
 * Work posted back to a [NoteComposer] on the main thread. Kind 2 shows [message] (the outcome of
 * undoing a scheduled activity, ResultsTask kind 1, or a save's progress line) in the composer's results.
 */
class NoteComposerTask(
    private val composer: NoteComposer,
    private val message: String,
    private val kind: Int,
) : () -> Any?, ProgressSink {
    /** Kind 3: the save's progress sink (SaveTask); each line is shown on the main thread. */
    constructor(composer: NoteComposer, kind: Int) : this(composer, "", kind)

    override fun report(text: String) {
        OdooAdapter.postToMainThread(NoteComposerTask(composer, text, 2))
    }

    override fun invoke(): Any? {
        when (kind) {
            2 -> composer.showResult(message, Tone.Info)
        }
        return Unit
    }
}
