/*
 * Builds one of three settings screens on a single page, chosen by pageKind: the required fields
 * and allowed record types for each record type, what happens to text shared from other apps, and
 * a phone-specific list of steps that keep the app running. Each refresh clears body and rebuilds
 * every view from the current AppSettings, shared preferences or device info, so any change is
 * shown by calling refresh again. selection is the page's one piece of mutable state. It holds a
 * model name on the fields page and a template id on the selection page, and click handlers change
 * it or the settings, then call refresh. Every settings edit goes through handleResult, and the
 * page refreshes only when AppSettings accepts the change.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import app.capture.actions.ActionHelper
import app.capture.actions.ActionItemFactory
import app.capture.actions.CaptureTemplates
import app.capture.actions.SuggestionKind
import app.capture.model.OdooModels
import device.DeviceUtils
import device.GuideStep
import device.HealthGuide
import device.PermissionGuide
import device.RomDetector
import app.form.AppSettings
import app.form.SettingsData as CaptureSettings
import app.form.RecordTypes
import app.media.UiHelpers
import app.ui3.AccentColor
import app.ui3.Accessory
import app.ui3.NoFlag
import app.ui3.RowGroupView
import app.ui3.SegmentedControl
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToggleState
import app.ui3.Tone
import app.ui3.ToneChipView
import app.ui3.ToneLayout
import app.util.ButtonFactory
import app.util.ChipFactory
import app.util.ComparableUtils
import app.util.FieldNames
import app.util.ModelMetadata
import com.synoria.capture.R
import app.view.ViewUtils

/**
 * A DetailPage whose whole content is rebuilt by refresh. The branch that runs is fixed by
 * pageKind, and the choice within a branch is held in selection.
 */
class SetupGuidePage : DetailPage {

    /**
     * Set once by a constructor. getTitle and refresh treat any value other than KIND_FIELDS or
     * KIND_SELECTION the same way as KIND_HEALTH.
     */
    @JvmField
    val pageKind: Int

    /**
     * Its type depends on pageKind, so readers cast it, for example selection as String on the
     * fields page; on the fields page it stays null until the first refresh picks a model.
     */
    @JvmField
    var selection: Any? = null

    /** The record type of the required-fields page: its [selection]. */
    var recordType: Any?
        get() = selection
        set(value) { selection = value }

    /**
     * Only the selection page gets a default here, the first template id; on the fields page
     * selection stays null, which is not in the model list, so refresh replaces it with the first
     * model.
     */
    constructor(pageKind: Int) : super() {
        this.pageKind = pageKind
        if (pageKind == KIND_SELECTION) selection = CaptureTemplates.TEMPLATES.first().id
    }

    /**
     * Builds the health page and keeps the given guide in selection.
     */
    constructor(guide: HealthGuide) : super() {
        pageKind = KIND_HEALTH
        selection = guide
    }

    /**
     * KIND_HEALTH and any unknown kind share the last title.
     */
    override fun getTitle(): String = when (pageKind) {
        KIND_FIELDS -> "Required fields"
        KIND_SELECTION -> "Selected text"
        else -> "Make it reliable"
    }

    /**
     * Every branch first empties body, so refresh can run after each click without duplicating
     * rows.
     */
    override fun refresh() {
        when (pageKind) {
            KIND_FIELDS -> {
                body.removeAllViews()
                val settings = AppSettings.settings
                val models = FieldNames.fieldNamesWithoutAttach(settings)
                // Resets selection on first show or when the stored model has left the list; an
                // empty model list makes first() throw NoSuchElementException.
                if (selection !in models) selection = models.first()
                val model = selection as String
                // Names starting with an underscore are hidden from the rows below, while
                // requiredFields reads the unfiltered metadata.
                val allFields = ModelMetadata.fieldsFor(model, settings)
                    .filter { !it.name.startsWith("_") }
                // Fields Odoo itself requires: from the custom app if there is one, else from the built-in model.
                val defaults: Set<String> = settings.findApp(model)?.fields
                    ?.filter { it.required }?.map { it.name }?.toSet()
                    ?: runCatching {
                        // Any exception from the built-in model lookup yields an empty set, so no
                        // field is locked; a custom app with no required fields also yields an
                        // empty set and never reaches this lookup.
                        OdooModels.findModel(model).fields.filter { it.required }.map { it.name }.toSet()
                    }.getOrDefault(emptySet())
                // Keeps the metadata order of the required fields, which can include underscore
                // names that the visible rows leave out.
                val requiredFields = ModelMetadata.fieldsFor(model, settings).filter { it.name in defaults }
                // Names in locked get a lock row instead of a toggle, and any override for them is
                // left out of the summary below.
                val locked = requiredFields.map { it.name }.toSet()
                // Field names the user marked as required for this model, checked with in on each
                // field.
                val selected = settings.getRequiredOverrides(model)

                addSubhead("Choose what must be filled in before a record can be saved, and which record types people can use.")
                val modelGroup = RowGroupView(context)
                // Chip labels and models share one index, so the tapped index maps back to a
                // model, which becomes selection before the page rebuilds.
                modelGroup.addRow(ChipFactory.buildChip(context, "Record type",
                    models.map { ModelMetadata.labelFor(it, settings) }, models.indexOf(model),
                    R.drawable.ic_list, AccentColor.Gray) { selection = models[it]; refresh() })
                body.addView(modelGroup, ThemedViews.fullWidthLp())

                addSpacer(12)
                val exampleGroup = ToneLayout(context)
                val labelsByName = allFields.associate { it.name to it.label }
                // Example: required labels [Name], locked {name}, selected {name, phone}, with
                // phone labelled Phone, give "Name, Phone"; the locked name is not added twice,
                // and distinct removes any repeated label.
                val requiredNow = (requiredFields.map { it.label } +
                    allFields.filter { it.name in selected && it.name !in locked }.map { it.label }).distinct()
                exampleGroup.addView(TextStyles.createStyledText(context, if (requiredNow.isEmpty())
                    "A " + ModelMetadata.labelFor(model, settings) + " asks for nothing in particular."
                else
                    "A " + ModelMetadata.labelFor(model, settings) + " asks for: " +
                        requiredNow.joinToString(", ") { it },
                    TextStyle2.Subhead, style.textPrimary))
                body.addView(exampleGroup, ThemedViews.fullWidthLp())

                addSpacer(16)
                val commonRequired = RowGroupView(context,
                    title = "Fields of a " + ModelMetadata.labelFor(model, settings),
                    footer = "A star in the preview means required. Missing fields say \"<field> is needed.\"")
                // Each visible field gets exactly one row; a toggle reads selection when tapped,
                // so it writes to the model shown at that moment.
                allFields.forEach { field ->
                    if (field.name in locked) commonRequired.addRow(SettingsRow(context, field.label,
                        "Odoo needs this", icon = R.drawable.ic_lock, tint = AccentColor.Blue))
                    else commonRequired.addRow(SettingsRow(context, field.label,
                        accessory = Accessory.ToggleState(field.name in selected) { checked ->
                            if (handleResult { it.withRequiredField(selection as String, field.name, checked) }) refresh()
                        }))
                }
                // Shown only when the underscore filter leaves no fields.
                if (allFields.isEmpty()) commonRequired.addRow(SettingsRow(context, "No fields to choose",
                    "This record type has no fields of its own."))
                body.addView(commonRequired, ThemedViews.fullWidthLp())

                addSpacer(16)
                val templates = RowGroupView(context, title = "Ready-made",
                    footer = "One tap sets the required fields of that record type.")
                // Each preset row applies its whole template through applyPreset and rebuilds only
                // if the settings accepted it.
                TemplateCatalog.TEMPLATES.forEach { template ->
                    templates.addRow(SettingsRow(context, template.name, template.subtitle,
                        icon = R.drawable.ic_wand, tint = AccentColor.Gray, accessory = StateFlag.INACTIVE,
                        onClick = { if (handleResult { it.applyPreset(template) }) refresh() }))
                }
                body.addView(templates, ThemedViews.fullWidthLp())

                addSpacer(16)
                val permissions = RowGroupView(context,
                    title = "Record types people can use",
                    footer = "A type you switch off disappears from the list in the pop-up. Odoo's own access rights still decide what is possible.")
                (RecordTypes.ALL.filter { it != "attach" } +
                    settings.customModels.map { it.model }).forEach { recordModel ->
                    permissions.addRow(SettingsRow(context, ModelMetadata.labelFor(recordModel, settings),
                        accessory = Accessory.ToggleState(settings.allowsAction(recordModel)) { _ ->
                            if (handleResult { it.toggleAllowedAction(recordModel) }) refresh()
                        }))
                }
                body.addView(permissions, ThemedViews.fullWidthLp())
            }
            KIND_SELECTION -> {
                body.removeAllViews()
                addSubhead("Select text in any app, then choose \"Odoo Quick Capture\" in Android's menu. Here you choose what happens next.")

                // Defaults to the list of actions when the preference was never written or the
                // read throws.
                val showList = runCatching {
                    context.getSharedPreferences("oqc_actions", Context.MODE_PRIVATE)
                        .getBoolean("selection_sheet", true)
                }.getOrDefault(true)
                val heading = TextStyles.createStyledText(context, "1. What opens first",
                    TextStyle2.Headline, style.textPrimary)
                ViewUtils.setAccessibilityHeading(heading, true)
                body.addView(heading, ThemedViews.fullWidthLp())
                // Index 0 stores true (list) and index 1 stores false (lead form); apply updates
                // the in-memory preferences at once, so the refresh that follows reads the new
                // choice.
                val choice = SegmentedControl(context, listOf("List of actions", "Lead form"),
                    if (showList) 0 else 1) { i ->
                    context.getSharedPreferences("oqc_actions", Context.MODE_PRIVATE).edit()
                        .putBoolean("selection_sheet", i == 0).apply()
                    refresh()
                }
                choice.contentDescription = "What opens for selected text"
                body.addView(choice, ThemedViews.fullWidthLp().apply {
                    // Margins are given in dp and converted to pixels for this display.
                    topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt() })
                body.addView(TextStyles.createStyledText(context, if (showList)
                    "A short list opens with the text kept. Which actions it shows depends on your Odoo apps and your rights."
                else "The lead form opens at once with the text filled in. The list is one tap away under More.",
                    TextStyle2.Footnote, style.textSecondary),
                    ThemedViews.fullWidthLp().apply {
                        topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 6f).toInt() })

                addSpacer(16)
                // Builds the action set with empty text and no extra data, only to see which
                // actions exist; any failure leaves the list empty.
                val state = runCatching { ActionHelper.buildActionState(context.applicationContext, "", null) }.getOrNull()
                val actions = state?.let { ActionItemFactory.buildItems(it) } ?: emptyList()
                // Hide situations whose record type has no action here; fall back to the first one shown.
                var available = CaptureTemplates.TEMPLATES.filter {
                    // A template stays if it needs no record type, if no actions are known at all,
                    // or if some action has its typeId. With actions for lead and task only, a
                    // template needing another type is hidden.
                    it.needsType == null || actions.isEmpty() || actions.any { action -> action.typeId == it.needsType } }
                // If the filter hides everything, all templates are shown rather than none.
                if (available.isEmpty()) available = CaptureTemplates.TEMPLATES
                // Moves selection to the first shown template when the current one was filtered
                // out.
                if (selection !in available.map { it.id }) selection = available.first().id
                val scenarios = RowGroupView(context, title = "2. What are you selecting?",
                    footer = "Only the situations your Odoo allows are listed.")
                available.forEach { template ->
                    scenarios.addRow(SettingsRow(context, template.title, template.example,
                        accessory = if (template.id == selection) StateFlag.SELECTED else NoFlag,
                        onClick = { selection = template.id; refresh() }).apply {
                        contentDescription = template.title + ". Example " + template.example +
                            (if (template.id == selection) ". Selected" else "")
                    })
                }
                body.addView(scenarios, ThemedViews.fullWidthLp())

                // Label of the action that handles the chosen situation on this phone.
                addSpacer(16)
                // Looks up selection in the full template list and falls back to the first
                // template if it is missing there.
                val chosen = CaptureTemplates.TEMPLATES.let { list -> list.find { it.id == selection } ?: list.first() }
                // Prefers an action of the same kind, then one of the needed record type, and only
                // then a fixed label for the kind.
                val realLabel = actions.find { it.kind == chosen.kind }?.label
                    ?: actions.find { it.typeId == chosen.needsType }?.label
                    ?: when (chosen.kind) {
                        SuggestionKind.NEW_LEAD -> "New lead"
                        SuggestionKind.NEW_TASK -> "New task"
                        SuggestionKind.NEW_FOLLOW_UP -> "New follow-up"
                        SuggestionKind.UPDATE_EXISTING -> "Add a note to an existing record"
                        else -> "Find Records"
                    }
                val preview = ToneLayout(context)
                preview.addView(TextStyles.createStyledText(context, "3. Preview",
                    TextStyle2.Footnote, style.textSecondary))
                preview.addView(TextStyles.createStyledText(context, chosen.title, TextStyle2.Headline, style.textPrimary),
                    ThemedViews.fullWidthLp().apply {
                        topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 4f).toInt() })
                // Picks the third preview step: the list tells the user which action to tap, a
                // lead template needs no tap, and any other template goes through More.
                val path = when {
                    showList -> "A short list opens. Tap \"" + realLabel + "\"."
                    chosen.kind == SuggestionKind.NEW_LEAD -> "The lead form opens at once."
                    else -> "The lead form opens. Tap More, then \"" + realLabel + "\"."
                }
                // Four steps, numbered 1 to 4 from their index, with the chosen template's own
                // final step last.
                val steps = listOf("Select the text in any app (WhatsApp, Messages, Chrome).",
                    "In Android's menu, tap \"Odoo Quick Capture\".",
                    path, chosen.finalStep)
                steps.forEachIndexed { index, step ->
                    preview.addView(TextStyles.createStyledText(context, (index + 1).toString() + ".  " + step,
                        TextStyle2.Body, style.textPrimary), ThemedViews.fullWidthLp().apply {
                        topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 6f).toInt() })
                }
                preview.addView(TextStyles.createStyledText(context, "Filled in for you", TextStyle2.Footnote,
                    style.textSecondary), ThemedViews.fullWidthLp().apply {
                    topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 12f).toInt() })
                // One bullet per field the template fills in, each under a small top margin.
                chosen.filledFields.forEach { bullet ->
                    preview.addView(TextStyles.createStyledText(context, "•  $bullet", TextStyle2.Subhead,
                        style.textPrimary), ThemedViews.fullWidthLp().apply {
                        topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 2f).toInt() })
                }
                body.addView(preview, ThemedViews.fullWidthLp())
                addSpacer(12)
                body.addView(TextStyles.createStyledText(context,
                    "The same list is in the side rail menu (All actions) and in the form's More menu.",
                    TextStyle2.Footnote, style.textSecondary), ThemedViews.fullWidthLp())
            }
            else -> {
                body.removeAllViews()
                // Device info gives the ROM, and the ROM together with this app's package name
                // gives the guide steps.
                val info = DeviceUtils.collectDeviceInfo(context)
                val rom = RomDetector.detect(info)
                val steps = PermissionGuide.buildSteps(rom, context.packageName)
                addSubhead(rom.describe() +
                    ". Do the REQUIRED steps once; they survive restarts. Exact menu names change a little between software versions.")
                // Steps are ordered by level first, then by title within a level.
                for (step in steps.sortedWith(ComparableUtils.requireAll(
                    { s: GuideStep -> s.level },
                    { s: GuideStep -> s.title }))) {
                    val group = ToneLayout(context)
                    // REQUIRED maps to danger, RECOMMENDED to warning, and any other level to
                    // info; the chip text below follows the same split.
                    val tone = when (step.level) {
                        PermissionGuide.Level.REQUIRED -> Tone.Danger
                        PermissionGuide.Level.RECOMMENDED -> Tone.Warning
                        else -> Tone.Info
                    }
                    group.addView(TextStyles.createStyledText(context, step.title, TextStyle2.Headline, style.textPrimary))
                    group.addView(ToneChipView(context, tone, when (step.level) {
                        PermissionGuide.Level.REQUIRED -> "Required on this phone"
                        PermissionGuide.Level.RECOMMENDED -> "Recommended"
                        else -> "Good to know"
                    }, true), ThemedViews.fullWidthLp(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 6f).toInt() })
                    group.addView(TextStyles.createStyledText(context, step.description, TextStyle2.Subhead, style.textSecondary),
                        ThemedViews.fullWidthLp().apply {
                            topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt() })
                    step.details.forEach { sub ->
                        group.addView(TextStyles.createStyledText(context, "• $sub", TextStyle2.Footnote,
                            style.textPrimary), ThemedViews.fullWidthLp().apply {
                            topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 4f).toInt() })
                    }
                    // The settings button is added only when the step names at least one screen to
                    // open.
                    if (step.intents.isNotEmpty()) {
                        group.addView(ButtonFactory.secondaryLabelButton(context, "Open settings",
                            R.drawable.ic_gear) {
                            // The intents are tried in order until one of them opens.
                            step.intents.any { candidate ->
                                try {
                                    // any stops at the first intent that starts. Only
                                    // ActivityNotFoundException moves on to the next one, any
                                    // other exception is not caught here, and if none opens the
                                    // tap does nothing.
                                    context.startActivity(DeviceUtils.buildIntent(candidate, context)); true
                                } catch (e: ActivityNotFoundException) { false }
                            }
                        }, ThemedViews.fullWidthLp().apply {
                            topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 10f).toInt() })
                    }
                    // The bottom margin separates one step's group from the next.
                    body.addView(group, ThemedViews.fullWidthLp().apply {
                        bottomMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 12f).toInt() })
                }
            }
        }
    }

    /**
     * Runs the change inside AppSettings.updateSettings. On rejection, the first entry of the
     * returned list becomes the host title and false is returned, and callers rebuild the page
     * only on true.
     */
    fun handleResult(block: (CaptureSettings) -> CaptureSettings): Boolean {
        val response = AppSettings.updateSettings { block(it as CaptureSettings) }
        if (!response.first) {
            host.setTitle((response.second as List<*>).first() as String)
            return false
        }
        return true
    }

    /** [handleResult] for a change given as a function of the settings. */
    fun update(change: (Any?) -> Any?): Boolean = handleResult { change(it) as CaptureSettings }

    /**
     * Values compared against pageKind in getTitle and refresh.
     */
    companion object {
        const val KIND_FIELDS = 0
        const val KIND_SELECTION = 1
        const val KIND_HEALTH = 2
    }
}
