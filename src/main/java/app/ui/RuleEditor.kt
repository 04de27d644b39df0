/*
 * Builds the scrollable form that edits one SmartRule and turns what the user entered back into
 * rule JSON. build first copies the rule's conditions and action into mutable editor state: the
 * record-type and source sets, priority, suggestType, the follow-up flag and the set-field rows.
 * Chip rows and single-choice rows then read and change that shared state directly. The Test
 * button hands the same inputs to ReportRenderer, and Save passes buildRuleJson's result to
 * store.saveRule together with the validation text view. buildRuleJson depends on fieldRows and
 * the state that build fills, so it is only meaningful after build has run.
 */
package app.ui

import app.rules.FieldInfo
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import app.util.DesignSettings
import app.util.dpToPx
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import app.rules.OdooActivityHelper
import app.rules.RuleValidator
import app.rules.SmartRule
import app.rules.SmartRules
import app.calls.AssistUtils

// rule editor form: name, when-conditions, then-actions, dry-run test
class RuleEditor(
    smart: RuleValidator,
    private val rule: SmartRule,
    val store: ReducerFunction
): Page() {

    /**
     * Assigned at the start of build; as a lateinit property, reading it before build throws
     * UninitializedPropertyAccessException.
     */
    lateinit var host: Navigator

    /**
     * Selected record types, seeded from the rule in build and toggled by the chip row.
     * LinkedHashSet keeps the order in which values were added, and buildRuleJson writes them in
     * that order under "when.types".
     */
    internal val recordTypes = LinkedHashSet<String>()
    /**
     * Selected sources; seeded, toggled and written like recordTypes, but under "when.sources".
     */
    private val sources = LinkedHashSet<String>()
    /**
     * Current priority choice; "" stands for the "Leave" option, and buildRuleJson only writes the
     * key when the value is non-empty.
     */
    var priority = ""
    /**
     * Record type to suggest; "" stands for the "No" option and is likewise left out of the JSON.
     */
    var suggestType = ""
    /**
     * Mirrors the follow-up switch. It sets the follow-up box's starting visibility, while
     * buildRuleJson reads the switch itself rather than this flag.
     */
    private var hasFollowUp = false
    /**
     * One pair of (field name input, value input) for each visible set-field row. addFieldRow adds
     * to it, the row's "x" removes from it, and build clears it.
     */
    private val fieldRows = ArrayList<Pair<EditText, EditText>>()
    /** [fieldRows] under the name ActionTask 12 (a row's removal) calls. */
    val rows: ArrayList<Pair<EditText, EditText>> get() = fieldRows

    override fun getTitle() = "Edit rule"

    /** The rules stored by the page this editor saves into ([store]'s AssistSettingsPage). */
    val rules: List<SmartRule> get() = ((store.target as AssistSettingsPage).state as RuleValidator).loadRules()

    /** Saves [rules] as the page's rules; the page shows [message]. */
    fun applyRules(message: String, rules: List<SmartRule>) = (store.target as AssistSettingsPage).saveRules(message, ArrayList(rules))

    /**
     * Seeds the editor state from the rule, then lays out the Name, When, Then and Test sections
     * plus the Save and Cancel buttons on one vertical panel. Views that buildRuleJson reads later
     * are kept as locals and passed to the click handlers.
     */
    override fun build(host: Navigator): View {
        this.host = host
        val ctx = host.context
        val conditions = rule.conditions
        val action = rule.action
        // State is seeded before any row is built, because chip and choice rows take their initial
        // selection from these fields.
        recordTypes.addAll(conditions.types)
        sources.addAll(conditions.sources)
        priority = action.priority
        suggestType = action.suggestCreate
        val followUp = action.followUp
        // A rule with no followUp object starts with the switch off and the follow-up box hidden.
        hasFollowUp = followUp != null

        val panel = AssistUtils.newVerticalLayout(ctx, LinearLayout.VERTICAL)
        panel.setPadding(ctx.dpToPx(14), ctx.dpToPx(12), ctx.dpToPx(14), ctx.dpToPx(28))

        addSectionHeader(panel, ctx, "Name")
        val nameInput = createInput(1, ctx, "Rule name", rule.name)
        panel.addView(nameInput)

        addSectionHeader(panel, ctx, "When")
        addHint(panel, ctx, "Leave a list empty to match everything.")
        val types = ViewFactory.createText(ctx, "Record types", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(types, ctx, top = 8)
        panel.addView(types)
        // This chip row shares the recordTypes set, so tapping a chip adds or removes that type
        // right away. Labels come from displayName, while the set holds the raw type values.
        panel.addView(createChipRow(
            ctx,
            SmartRules.RECORD_TYPES.map { Pair(it, OdooActivityHelper.displayName(it)) },
            recordTypes
        ))
        val sourcesLabel = ViewFactory.createText(ctx, "Sources", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(sourcesLabel, ctx, top = 8)
        panel.addView(sourcesLabel)
        // SOURCE_LABELS already holds (value, label) pairs, so it is passed as is.
        panel.addView(createChipRow(ctx, SmartRules.SOURCE_LABELS, sources))

        val anyLabel = ViewFactory.createText(ctx, "Any of these words", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(anyLabel, ctx, top = 8)
        panel.addView(anyLabel)
        // Keyword lists are shown joined with ", "; on save, toJsonArray splits the text on commas
        // and newlines, so the list round-trips.
        val anyKeywordsInput = createInput(1, ctx, "price, quotation, rate", conditions.anyKeywords.joinToString(", "))
        panel.addView(anyKeywordsInput)
        addHint(panel, ctx, "Separate with commas. Whole words; \"word*\" matches word beginnings (for example install*).")
        val allLabel = ViewFactory.createText(ctx, "All of these words", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(allLabel, ctx, top = 8)
        panel.addView(allLabel)
        val allKeywordsInput = createInput(1, ctx, "", conditions.allKeywords.joinToString(", "))
        panel.addView(allKeywordsInput)
        val noneLabel = ViewFactory.createText(ctx, "None of these words", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(noneLabel, ctx, top = 8)
        panel.addView(noneLabel)
        val noneKeywordsInput = createInput(1, ctx, "", conditions.noneKeywords.joinToString(", "))
        panel.addView(noneKeywordsInput)

        val domLabel = ViewFactory.createText(ctx, "Sender e-mail domains (Gmail / Outlook)", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(domLabel, ctx, top = 8)
        panel.addView(domLabel)
        val domainsInput = createInput(1, ctx, "acme.com, partner.in", conditions.fromDomains.joinToString(", "))
        panel.addView(domainsInput)

        val caseSwitch = Switch(ctx)
        caseSwitch.text = "Match upper / lower case exactly"
        // Starts from the rule's caseSensitive flag; buildRuleJson reads isChecked when saving.
        caseSwitch.isChecked = conditions.caseSensitive
        caseSwitch.setTextColor(DesignSettings.themeColors.textColor)
        ViewFactory.setMargins(caseSwitch, ctx, top = 8)
        panel.addView(caseSwitch)

        addSectionHeader(panel, ctx, "Then")
        val prioLabel = ViewFactory.createText(ctx, "Priority", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(prioLabel, ctx, top = 4)
        panel.addView(prioLabel)
        // The getter and setter lambdas bind this row to the priority field, so a tap updates the
        // state that buildRuleJson reads.
        panel.addView(createSingleChoiceRow(
            ctx,
            listOf(
                Pair("", "Leave"),
                Pair("low", "Low"),
                Pair("medium", "Medium"),
                Pair("high", "High"),
                Pair("very high", "Very high")
            ),
            { priority },
            { priority = it }
        ))

        val setHeader = ViewFactory.createText(ctx, "Set fields (by name)", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(setHeader, ctx, top = 10)
        panel.addView(setHeader)
        addHint(panel, ctx, "Value is a NAME that must exist in Odoo (for example Source = LinkedIn, Sales team = Sales). Missing names are reported, never created.")
        val fieldsContainer = LinearLayout(ctx)
        fieldsContainer.orientation = LinearLayout.VERTICAL
        panel.addView(fieldsContainer)
        // Clearing first keeps rows from an earlier build out of the saved JSON, because the old
        // EditTexts are no longer shown.
        fieldRows.clear()
        // A list value is shown as one comma-joined string; for example ["A", "B"] appears as "A,
        // B" in the value box.
        action.setValues.forEach { (k, v) ->
            addFieldRow(ctx, fieldsContainer, k, if (v is List<*>) v.joinToString(", ") else v.toString())
        }
        // holds the Odoo field picker below the add buttons
        val pickerBox = AssistUtils.newVerticalLayout(ctx, LinearLayout.VERTICAL)
        val addRow = AssistUtils.newVerticalLayout(ctx, LinearLayout.HORIZONTAL)
        ViewFactory.setMargins(addRow, ctx, top = 6)
        val addField = ViewFactory.createLinkLabel(ctx, "Add field",
            selected = false,
            onClick = { addFieldRow(ctx, fieldsContainer, "", "") }
        )
        ViewFactory.setMargins(addField, ctx, end = 6)
        addRow.addView(addField)
        addRow.addView(ViewFactory.createLinkLabel(ctx, "Pick from Odoo",
            selected = false,
            onClick = { OdooFieldPicker.pick(store, ctx, pickerBox) { n -> addFieldRow(ctx, fieldsContainer, n, "") } }
        ))
        panel.addView(addRow)
        panel.addView(pickerBox)

        val tagsLabel = ViewFactory.createText(ctx, "Add tags", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(tagsLabel, ctx, top = 10)
        panel.addView(tagsLabel)
        val tagsInput = createInput(1, ctx, "Hot, Solar", action.tagNames.joinToString(", "))
        panel.addView(tagsInput)
        addHint(panel, ctx, "Only tags that already exist in Odoo are added.")

        val followSwitch = Switch(ctx)
        followSwitch.text = "Propose a follow-up activity"
        followSwitch.isChecked = hasFollowUp
        followSwitch.setTextColor(DesignSettings.themeColors.textColor)
        ViewFactory.setMargins(followSwitch, ctx, top = 12)
        panel.addView(followSwitch)

        val followBox = LinearLayout(ctx)
        followBox.orientation = LinearLayout.VERTICAL
        // Hidden with GONE rather than INVISIBLE, so the box takes no space while the switch is
        // off.
        followBox.visibility = if (hasFollowUp) View.VISIBLE else View.GONE

        val daysInput = ViewFactory.createEditTextDefault(ctx, "Days from today", InputType.TYPE_CLASS_NUMBER)
        // With no follow-up, the days box starts at 1.
        daysInput.setText((followUp?.days ?: 1).toString())
        ViewFactory.setMargins(daysInput, ctx, top = 4)

        val activityTypeInput = createInput(1, ctx, "Activity type (Call, Email ...)", followUp?.activityType ?: "")
        val summaryInput = createInput(1, ctx, "Summary", followUp?.summary ?: "")
        followBox.addView(daysInput)
        followBox.addView(activityTypeInput)
        followBox.addView(summaryInput)
        panel.addView(followBox)

        // Keeps hasFollowUp and the box visibility in step with the switch.
        followSwitch.setOnCheckedChangeListener { _, checked ->
            hasFollowUp = checked
            followBox.visibility = if (checked) View.VISIBLE else View.GONE
        }

        val noteLabel = ViewFactory.createText(ctx, "Add a note to the description", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(noteLabel, ctx, top = 12)
        panel.addView(noteLabel)
        val noteInput = createInput(2, ctx, "Short note", action.note)
        panel.addView(noteInput)

        val suggestLabel = ViewFactory.createText(ctx, "Suggest another record type", 13f, DesignSettings.themeColors.hintColor, true)
        ViewFactory.setMargins(suggestLabel, ctx, top = 10)
        panel.addView(suggestLabel)
        // "" is placed in front as "No", which matches the suggestType default that buildRuleJson
        // leaves out.
        val suggestOptions = listOf(Pair("", "No")) +
            SmartRules.RECORD_TYPES.map { Pair(it, OdooActivityHelper.displayName(it)) }
        panel.addView(createSingleChoiceRow(ctx, suggestOptions, { suggestType }, { suggestType = it }))

        addSectionHeader(panel, ctx, "Test this rule")
        addHint(panel, ctx, "Type a sample message. This only runs the rule on your phone; nothing is sent to Odoo or saved.")
        val sampleInput = createInput(3, ctx, "Need price for 10 kW solar urgently", "")
        panel.addView(sampleInput)
        // Ref.ObjectRef gives the choice-row lambdas and ReportRenderer one shared, mutable
        // holder. The test type starts at the first selected record type, or "lead" when none are
        // selected.
        val selectedType = Ref.ObjectRef<String>().apply { element = recordTypes.firstOrNull() ?: "lead" }
        // Same pattern for the test source, which falls back to "web" when no source is selected.
        val selectedSource = Ref.ObjectRef<String>().apply { element = sources.firstOrNull() ?: "web" }
        panel.addView(createSingleChoiceRow(
            ctx,
            SmartRules.RECORD_TYPES.map { Pair(it, OdooActivityHelper.displayName(it)) },
            { selectedType.element }, { selectedType.element = it }))
        panel.addView(createSingleChoiceRow(
            ctx,
            SmartRules.SOURCE_LABELS,
            { selectedSource.element }, { selectedSource.element = it }))
        val result = ViewFactory.createTextDefaultColor(ctx, "", 13f, DesignSettings.themeColors.textColor, 16)
        ViewFactory.setMargins(result, ctx, top = 6)
        // ReportRenderer is the click listener; it receives the result view, the test selections,
        // the sample text, this editor and every rule input, so a test uses the current unsaved
        // values.
        val testButton = ViewFactory.createClickableText(ctx, "Test",
            dark = false,
            onClick = ReportRenderer(
                result, selectedType, selectedSource, sampleInput, this,
                tagsInput, noteInput, followSwitch, daysInput, activityTypeInput, summaryInput,
                nameInput, anyKeywordsInput, allKeywordsInput, noneKeywordsInput, domainsInput, caseSwitch
            )
        )
        ViewFactory.setMargins(testButton, ctx, top = 8)
        panel.addView(testButton)
        panel.addView(result)

        val validation = ViewFactory.createTextDefaultColor(ctx, "", 13f, DesignSettings.themeColors.errorColor, 16)
        ViewFactory.setMargins(validation, ctx, top = 12)
        panel.addView(validation)

        val buttons = LinearLayout(ctx)
        buttons.orientation = LinearLayout.HORIZONTAL
        ViewFactory.setMargins(buttons, ctx, top = 8)
        // Save builds the JSON from the inputs as they are at the moment of the tap, then hands
        // it, the validation view and host to store.saveRule.
        val save = ViewFactory.createClickableText(ctx, "Save rule",
            dark = true,
            onClick = {
                store.saveRule(
                    buildRuleJson(
                        tagsInput, noteInput, followSwitch, daysInput, activityTypeInput, summaryInput,
                        nameInput, anyKeywordsInput, allKeywordsInput, noneKeywordsInput, domainsInput, caseSwitch
                    ),
                    validation,
                    host
                )
            }
        )
        // A width of 0 with weight 1 (height -2 is WRAP_CONTENT) makes Save and Cancel share the
        // row equally.
        save.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        buttons.addView(save)
        val cancel = ViewFactory.createClickableText(ctx, "Cancel", dark = false, onClick = { host.back() })
        cancel.layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ctx.dpToPx(8) }
        buttons.addView(cancel)
        panel.addView(buttons)

        // The panel is wrapped in a ScrollView because the form is taller than most screens.
        return ScrollView(ctx).also {
            it.addView(panel)
            it.setBackgroundColor(DesignSettings.themeColors.backgroundColor)
        }
    }

    private fun addSectionHeader(layout: LinearLayout, ctx: Context, text: String) {
        val label = ViewFactory.createText(ctx, text, 15f, DesignSettings.themeColors.textColor, true)
        ViewFactory.setMargins(label, ctx, top = 16)
        layout.addView(label)
    }

    private fun addHint(layout: LinearLayout, ctx: Context, text: String) {
        val hint = ViewFactory.createTextDefaultColor(ctx, text, 12f, DesignSettings.themeColors.hintColor, 16)
        ViewFactory.setMargins(hint, ctx, top = 2)
        layout.addView(hint)
    }

    /**
     * Creates a text input with suggestions turned off and the given number of lines, then fills
     * it with value and adds a top margin.
     */
    private fun createInput(
        lines: Int,
        ctx: Context,
        hint: String,
        value: String
    ): EditText {
        val input = ViewFactory.createEditText(ctx, hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, lines)
        input.setText(value)
        ViewFactory.setMargins(input, ctx, top = 4)
        return input
    }

    /**
     * Multi-select row: each chip toggles its value in the set it is given, and that same set is
     * what gets saved.
     */
    private fun createChipRow(
        ctx: Context,
        options: List<Pair<String, String>>,
        set: MutableSet<String>
    ): HorizontalScrollView {
        val row = AssistUtils.newVerticalLayout(ctx, LinearLayout.HORIZONTAL)
        options.forEach { (value, label) ->
            val chip = ViewFactory.createLinkLabel(ctx, label, selected = set.contains(value),
                onClick = {}
            )
            // This listener is installed after the chip is created, so it replaces the empty
            // onClick passed in above and becomes the one that runs.
            chip.setOnClickListener {
                // A toggle: a value that is present is removed and a missing value is added;
                // isSelected then reflects whether the set contains the value.
                if (set.contains(value)) set.remove(value) else set.add(value)
                chip.isSelected = set.contains(value)
            }
            ViewFactory.setMargins(chip, ctx, top = 4, end = 6)
            row.addView(chip)
        }
        val scroll = HorizontalScrollView(ctx)
        scroll.isHorizontalScrollBarEnabled = false
        scroll.addView(row)
        return scroll
    }

    /**
     * Single-select row: the chip whose value equals get() starts selected, and if no value
     * matches, none does. A tap calls set and then marks only the tapped value's chip as selected.
     */
    private fun createSingleChoiceRow(
        ctx: Context,
        options: List<Pair<String, String>>,
        get: () -> String,
        set: (String) -> Unit
    ): HorizontalScrollView {
        val row = AssistUtils.newVerticalLayout(ctx, LinearLayout.HORIZONTAL)
        val chips = LinkedHashMap<String, TextView>()
        options.forEach { (value, label) ->
            val chip = ViewFactory.createLinkLabel(ctx, label, selected = value == get(),
                onClick = {
                    set(value)
                    chips.forEach { (key, chip) -> chip.isSelected = key == value }
                }
            )
            ViewFactory.setMargins(chip, ctx, top = 4, end = 6)
            chips[value] = chip
            row.addView(chip)
        }
        val scroll = HorizontalScrollView(ctx)
        scroll.isHorizontalScrollBarEnabled = false
        scroll.addView(row)
        return scroll
    }

    /** A field picked in the field list (populateResults): a new row for it in [container], as the picker adds one. */
    fun onFieldPicked(field: FieldInfo, container: LinearLayout) = addFieldRow(container.context, container, field.name, "")

    /**
     * Adds one editable name/value row to container and registers its pair in fieldRows. Because
     * the remove handler captures this exact pair and row, a later tap removes only this row from
     * both the list and the layout.
     */
    private fun addFieldRow(
        ctx: Context,
        container: LinearLayout,
        field: String,
        value: String
    ) {
        val row = AssistUtils.newVerticalLayout(ctx, LinearLayout.HORIZONTAL)
        ViewFactory.setMargins(row, ctx, top = 4)
        val fieldInput = ViewFactory.createEditTextDefault(ctx, "field_name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        fieldInput.setText(field)
        fieldInput.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        val valueInput = ViewFactory.createEditTextDefault(ctx, "value", InputType.TYPE_CLASS_TEXT)
        valueInput.setText(value)
        valueInput.layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ctx.dpToPx(6) }
        val rowState = Pair(fieldInput, valueInput)
        // Registration is what makes the row count on save; buildRuleJson only reads rows that are
        // in fieldRows.
        fieldRows.add(rowState)
        row.addView(fieldInput)
        row.addView(valueInput)
        val remove = ViewFactory.createLinkLabel(ctx, "x",
            selected = false,
            onClick = {
                fieldRows.remove(rowState)
                container.removeView(row)
            }
        )
        ViewFactory.setMargins(remove, ctx, start = 6)
        row.addView(remove)
        container.addView(row)
    }

    /**
     * Reads the current text of the inputs plus the editor state into the rule's JSON layout:
     * "id", "name", "enabled", "when" and "then". Rows whose name or value is blank after trimming
     * are dropped. With duplicate names, JSONObject.put keeps the later row; for example
     * ("source", "LinkedIn") followed by ("source", "Web") saves {"source": "Web"}.
     */
    fun buildRuleJson(
        tagsInput: EditText,
        noteInput: EditText,
        followSwitch: Switch,
        daysInput: EditText,
        activityTypeInput: EditText,
        summaryInput: EditText,
        nameInput: EditText,
        anyKeywordsInput: EditText,
        allKeywordsInput: EditText,
        noneKeywordsInput: EditText,
        domainsInput: EditText,
        caseSwitch: Switch
    ): JSONObject {
        val set = JSONObject()
        fieldRows.forEach { (fieldInput, valueInput) ->
            val field = fieldInput.text.toString().trim()
            val value = valueInput.text.toString().trim()
            // Values are stored as single trimmed strings, so "A, B" is saved as the one string
            // "A, B".
            if (field.isNotEmpty() && value.isNotEmpty()) set.put(field, value)
        }
        val action = JSONObject()
            .put("set", set)
            .put("tagNames", toJsonArray(tagsInput))
            .put("note", noteInput.text.toString())
        // Empty choices leave the key out of the JSON rather than writing "".
        if (priority.isNotEmpty()) action.put("priority", priority)
        if (suggestType.isNotEmpty()) action.put("suggestType", suggestType)
        if (followSwitch.isChecked) {
            // A blank or non-numeric days value becomes -1; " 3 " becomes 3 and "abc" becomes -1.
            val days = daysInput.text.toString().trim().toIntOrNull() ?: -1
            action.put("followUp", JSONObject()
                .put("days", days)
                .put("activityType", activityTypeInput.text.toString())
                .put("summary", summaryInput.text.toString()))
        }
        // id and enabled are copied unchanged from the rule being edited; the name is saved
        // exactly as typed, without trimming.
        return JSONObject()
            .put("id", rule.id)
            .put("name", nameInput.text.toString())
            .put("enabled", rule.enabled)
            .put("when", JSONObject()
                .put("types", JSONArray(recordTypes.toList()))
                .put("sources", JSONArray(sources.toList()))
                .put("anyKeywords", toJsonArray(anyKeywordsInput))
                .put("allKeywords", toJsonArray(allKeywordsInput))
                .put("noneKeywords", toJsonArray(noneKeywordsInput))
                .put("fromDomains", toJsonArray(domainsInput))
                .put("caseSensitive", caseSwitch.isChecked))
            .put("then", action)
    }

    /**
     * Splits on commas and newlines, trims each part and drops empty ones; for example "Hot,
     * ,Solar\n" becomes ["Hot", "Solar"].
     */
    private fun toJsonArray(input: EditText): JSONArray {
        val values = input.text.toString()
            .split(Regex("[,\n]"))
            .map { it.trim() }
            .filter { item -> item.isNotEmpty() }
        return JSONArray(values)
    }
}
