/*
 * Builds a rule from the editor's inputs, parses it, and writes a dry-run report into reportView.
 * If parsing yields no rule, the parse errors are shown in the muted color. Otherwise the rule
 * alone, forced enabled, is evaluated against a capture made from the contact name, company name
 * and notes text. The report lists each fired rule's changes and then each skipped rule's reason,
 * in the accent color. The names are held in Ref.ObjectRef cells, so every call reads their
 * current values.
 */
package app.ui

import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import app.rules.FollowUpProposed
import app.rules.Note
import app.rules.RuleCapture
import app.rules.SetField
import app.rules.SkipField
import app.rules.SmartRules
import app.rules.Tag
import app.rules.TypeSuggestion
import app.util.DesignSettings
import kotlin.jvm.internal.Ref

internal class ReportRenderer(
    private val reportView: TextView,
    private val contactName: Ref.ObjectRef<String>,
    private val companyName: Ref.ObjectRef<String>,
    private val notesInput: EditText,
    private val filterState: RuleEditor,
    private val dateInput: EditText,
    private val timeInput: EditText,
    private val urgentSwitch: Switch,
    private val tagsInput: EditText,
    private val titleInput: EditText,
    private val locationInput: EditText,
    private val amountInput: EditText,
    private val currencyInput: EditText,
    private val ownerInput: EditText,
    private val priorityInput: EditText,
    private val followUpInput: EditText,
    private val archivedSwitch: Switch,
) : () -> Any {
    override fun invoke(): Any {
        // buildRuleJson turns the twelve inputs into rule JSON. parseRule returns a nullable rule
        // together with its list of errors.
        val rule = SmartRules.parseRule(
            0,
            filterState.buildRuleJson(
                dateInput, timeInput, urgentSwitch, tagsInput,
                titleInput, locationInput, amountInput, currencyInput,
                ownerInput, priorityInput, followUpInput, archivedSwitch,
            ),
        )
        // With no rule, the report is only the errors, one per line.
        if (rule.rule == null) {
            reportView.setTextColor(DesignSettings.themeColors.mutedColor)
            reportView.setText(rule.errors.joinToString("\n"))
        } else {
            // Dry-run the edited rule, forced on, against the sample input.
            val result = SmartRules.evaluate(
                listOf(rule.rule.copy(enabled = true)),
                RuleCapture(
                    contactName.element, companyName.element,
                    notesInput.getText().toString(),
                    "", emptyList(),
                    emptySet(),
                ),
            )
            // Fired rules come first, then skipped ones. Each fired rule becomes one line, such as
            // "Name" fires: tag vip, adds a note.
            val lines = result.fired.map { f ->
                val changes = f.changes.map { ch ->
                    when (ch) {
                        is SetField ->
                            "${ch.field} ${ch.value}"
                        is Tag -> "tag ${ch.value}"
                        is Note -> "adds a note"
                        is FollowUpProposed -> {
                            val a = ch.followUp
                            // An empty activity type reads as "activity". For example, type ""
                            // with 1 day gives "follow-up activity in 1 day", and type "Call" with
                            // 3 days gives "follow-up call in 3 days".
                            val type = a.activityType.ifEmpty { "activity" }
                                .lowercase()
                            val d = a.days
                            "follow-up $type in $d day${if (d == 1) "" else "s"}"
                        }
                        is SkipField ->
                            "${ch.field} left alone (${ch.why})"
                        is TypeSuggestion -> "suggests ${ch.type}"
                    }
                }.joinToString(", ")
                "\"${f.name}\" fires: $changes"
            } +
                result.skipped.map { s -> "\"${s.name}\" does not fire: ${s.why}" }
            reportView.setTextColor(DesignSettings.themeColors.accentColor)
            // Errors that come with a parsed rule are put on one line before the report, starting
            // with "Note: ".
            val notes = if (rule.errors.isEmpty()) ""
                else "Note: " + rule.errors.joinToString(" ") + "\n"
            val report = lines.joinToString("\n")
            // If no rule fired or was skipped, the text is "Nothing to report."
            reportView.setText(notes + report.ifEmpty { "Nothing to report." })
        }
        // Unit is returned because the function type is () -> Any.
        return Unit
    }
}
