package app.calls

import app.ui3.Tone

/**
 * Work posted back to a [NoteComposer] on the main thread. Kind 2 shows [message], the outcome of
 * undoing a scheduled activity (ResultsTask kind 1), in the composer's results.
 */
class NoteComposerTask(
    private val composer: NoteComposer,
    private val message: String,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            2 -> composer.showResult(message, Tone.Info)
        }
        return Unit
    }
}
