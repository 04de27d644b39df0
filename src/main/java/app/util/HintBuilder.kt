package app.util

import app.address.Extraction
import outbox.DraftUtils
import app.ui.HintLevel
import app.ui.MappingFunction
import app.ui.MenuEntry
import app.uikit.UiFactory
import com.synoria.capture.assist.TextHelpers

object HintBuilder {

    /**
     * Builds the structured menu hints for an extraction: the suggested scenario
     * (with a switch action when another type is likely), recorded notices, fields
     * not found on the screen and an unset due date.
     */
    internal fun buildHints(
        e: Extraction,
        selectedType: String?,
        typeLabel: (String) -> String?
    ): List<MenuEntry> {
        val missing = e.missing
        val dueCandidate = e.dueCandidate
        val dueHint = e.dueHint
        val restricted = e.restricted
        val confidence = e.scenarioConfidence
        val scenarioName = e.scenarioLabel
        // Blank text gives no hints at all, whatever else the extraction holds.
        if (e.text.isBlank()) return emptyList()
        // Entries are added in a fixed order: scenario, notices, missing fields, then due date.
        val out = ArrayList<MenuEntry>()
        val scenarioSuggested = !scenarioName.isBlank()
        if (scenarioSuggested) {
            // A confidence outside 1..100, such as 0, leaves the percentage out of the message.
            val sureLine = if (confidence in 1..100) UiFactory.wrapNumber(confidence, " (", "% sure)") else ""
            // Only the first suggested type is considered. An empty list means no switch and no
            // suggested name.
            val suggestedType = e.suggested.firstOrNull()
            // A switch is only offered for a fairly sure suggestion that differs from the chosen type.
            val alternative = if (suggestedType != null && selectedType != null && suggestedType != selectedType && confidence >= 60 && !restricted) typeLabel(
                suggestedType
            ) else null
            // With a label and confidence 75, the message reads "Suggested: <label> (75% sure)  ·
            // <scenario>".
            val lockedName = suggestedType?.let(typeLabel)?.takeIf { confidence in 1..100 }
            val message = if (lockedName != null) "Suggested: $lockedName ($confidence% sure)  ·  $scenarioName" else TextHelpers.surround("Looks like: ", scenarioName, sureLine)
            val arg = if (alternative != null) "Switch to $alternative" else null
            // The "switch:<type>" action id is present exactly when the switch label is.
            val actColon = if (alternative != null) TextHelpers.concat("switch:", suggestedType) else null
            out.add(MenuEntry("x:scenario", message, HintLevel.INFO, arg, actColon))
        }
        // Non-blank recorded notices become warnings, at most six, each with an indexed id.
        e.notices.filter { !it.isBlank() }.take(6).forEachIndexed { i, message ->
            out.add(MenuEntry(TextHelpers.indexedKey(i, "x:notice"), message.trim(), HintLevel.WARN, null, null))
        }
        // Restricted records do not name their missing fields.
        if (missing.isNotEmpty() && !restricted) {
            val joined = missing.joinToString(" and ") { MappingFunction(3)(it) as CharSequence }
            out.add(
                MenuEntry(
                    "x:missing",
                    TextHelpers.surround("Not found on the screen: ", joined, ". Add it if you have it."),
                    HintLevel.INFO, null, null
                )
            )
        }
        // An unset date is shown as a warning, with a "use" action when a candidate date exists.
        if (e.date == null && (!dueHint.isBlank() || dueCandidate != null)) {
            // Reached with a blank hint only when a candidate date exists, so the generic
            // ambiguity text is shown.
            val firstLine = if (dueHint.isBlank()) "The date on the screen can be read in two ways." else dueHint
            val explanation = "Date not set: $firstLine"
            val useDetail = if (dueCandidate != null) TextHelpers.concat("Use ", dueCandidate.format(DraftUtils.DATE_FORMAT)) else null
            // The action id is set only together with the "Use" label, so neither appears without
            // the other.
            val useId = if (dueCandidate != null) "use_due" else null
            out.add(MenuEntry("x:due", explanation, HintLevel.WARN, useDetail, useId))
        }
        return out
    }
}
