/*
 * Acts on one chosen lookup match: closes the overlay and opens its record, or selects it in the
 * composer's details and refreshes activity targets.
 */
package app.calls

internal class MatchTask(
    private val composer: NoteComposer,
    private val match: LookupMatch,
    private val mode: Mode,
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            Mode.CLOSE_QUICK_ACTION_PANEL -> {
                composer.removeOverlay()
                CallOverlayManager.contactsSync?.openRecord(match.recordId, match.kind.model)
            }
            Mode.SELECT_PREVIEW_MATCH -> {
                val details = composer.model
                val matches = details.lookup.matches
                // Selects only when the key is still among the current matches; targets refresh
                // either way.
                if (matches.any { CallDetails.keyOf(it) == CallDetails.keyOf(match) }) {
                    details.selectedKey = CallDetails.keyOf(match)
                }
                composer.populateActivityTargets()
            }
        }
    }

    enum class Mode { CLOSE_QUICK_ACTION_PANEL, SELECT_PREVIEW_MATCH }
}
