package app.calls

import app.ui3.Tone

/**
 * Runs one action on the NoteComposer, chosen by kind: 0 stores period and refreshes presets; 1
 * and others use period, treating null as empty.
 */
class SaveAction(
    private val screen: NoteComposer,
    private val period: String?,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                screen.model.scheduleType = period
                screen.populatePresets()
            }
            1 -> screen.saveBtn.setSecondary(period.orEmpty(), true)
            else -> screen.showResult(period.orEmpty(), Tone.Info)
        }
    }
}
