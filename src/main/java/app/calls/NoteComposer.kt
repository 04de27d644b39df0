/*
 * Holds the views and state of the note overlay, a sheet built around a CallDetails model. Its
 * rows are lateinit fields set outside these methods, and each populate method clears a row and
 * rebuilds chips from the model, marking the chip whose key or recordId matches the model's
 * current choice. Chip and checkbox listeners get this instance plus a number or record, so they
 * can reach the model and the rows. populatePresets rebuilds types and assignees when the custom
 * type is chosen, and that in turn rebuilds stages when the stage row exists. removeOverlay
 * detaches overlayView through windowManager.
 */
package app.calls

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.media.UiHelpers
import app.odoo.sync2.OdooAdapter
import app.ui3.AlertBanner
import app.ui3.ChipButton
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone
import app.util.DesignSettings
import app.util.HapticFeedback
import com.synoria.capture.assist.TextHelpers

/**
 * Overlay for writing a note into the history of the selected records and
 * optionally setting up a follow-up activity (preset or custom type, assignee)
 * and a stage.
 */
class NoteComposer(
    val context: Context,
    @JvmField
    val model: CallDetails,
    val callback: OdooAdapter,
    keepOpenDefault: Boolean,
) {
    /** [model] as a getter too (MultiTextWatcher 0 calls it; DeferredAction reads the field). */
    fun getModel(): CallDetails = model

    /** The adapter that saves this sheet's plans (built with kind 2). */
    val saver: OdooAdapter get() = callback
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * All views here are built with this themed context, and palette colours come from it rather
     * than from the raw context.
     */
    val themedContext: ContextThemeWrapper = DesignSettings.wrapWithTheme(context)
    val palette = DesignSettings.getThemeColorsFor(themedContext)

    var overlayView: InterceptFrameLayout? = null

    // Shared state flags.
    var busy = false
    var editing = false
    var shown = false
    var saving = false
    var finished = false

    lateinit var customInput: EditText
    lateinit var searchInput: EditText
    lateinit var recordsRow: LinearLayout
    lateinit var noteRow: LinearLayout
    lateinit var footerRow: LinearLayout
    lateinit var saveBtn: ChipButton
    lateinit var results: LinearLayout

    lateinit var activityTargetRow: LinearLayout
    lateinit var presetRow: FlowLayout
    lateinit var customBox: LinearLayout
    lateinit var subjectInput: EditText
    lateinit var typeRow: FlowLayout
    lateinit var assigneeRow: FlowLayout

    lateinit var stageRow: FlowLayout
    lateinit var logPreview: TextView
    lateinit var dateInput: EditText
    lateinit var timeInput: EditText

    /** The open activities of the matched records; null until the sheet shows that section. */
    var activityBox: LinearLayout? = null

    // Checkbox kept at the top of the records list while it is attached there; may be null.
    var headerBox: CheckBox? = null

    /**
     * The chip shows as selected when its key equals model.scheduleType. The null key is the "None"
     * chip.
     */
    fun addPresetChip(label: String, key: String?) {
        presetRow.addView(
            ThemedViews.createChip(themedContext, label, model.scheduleType == key, SaveAction(this, key, 0))
        )
    }

    /** Set once the note dialog was cancelled, so a repeated tap does not cancel again. */
    var canceled = false

    /** Cancels the note dialog: nothing is saved and the overlay goes. */
    fun cancelNoteDialog() {
        // The flag is set before removal, so it holds even when no overlay is attached.
        canceled = true
        removeOverlay()
    }

    /**
     * removeView is wrapped in runCatching so a view that is not attached does not throw. Nulling
     * overlayView afterwards makes a second call do nothing.
     */
    fun removeOverlay() {
        overlayView?.let {
            runCatching { windowManager.removeView(it) }
        }
        overlayView = null
    }

    /**
     * Width is match_parent (-1) and height wrap_content (-2); topDp is scaled to pixels through
     * dpToPxThemed.
     */
    fun rowParams(topDp: Int) = LinearLayout.LayoutParams(-1, -2).apply {
        topMargin = UiHelpers.dpToPxThemed(themedContext, 1, topDp.toFloat()).toInt()
    }

    /**
     * Rebuilds one CheckBox per lookup match, checked when model.keys holds that match's key. For
     * example, kind label "Lead", empty title, name "Acme" and stage "New" give "Lead: Acme ·
     * New".
     */
    fun fillRecordChecks(layout: LinearLayout) {
        var kept: View? = headerBox
        // headerBox is kept only if it is already a child of this layout. removeAllViews then
        // detaches it so it can be re-added first; a box owned by another parent would throw on
        // addView.
        if (kept == null || kept.parent !== layout) {
            kept = null
        }
        layout.removeAllViews()
        if (kept != null) {
            layout.addView(kept)
        }
        for (match in model.lookup.matches) {
            val box = CheckBox(themedContext)
            val kindLabel = match.kind.label
            var name = match.title
            // Only an empty title falls back to the name. A whitespace-only one is shown
            // as is.
            if (name.length == 0) {
                name = match.name
            }
            // A blank stage gives no " · " suffix at all.
            val detail = match.stage.takeUnless { it.isBlank() }
            val suffix = detail?.let { " \u00b7 " + it } ?: ""
            box.text = kindLabel + ": " + name + suffix
            box.isChecked = model.keys.contains(CallDetails.keyOf(match))
            // Each row is at least 48dp tall.
            box.minHeight = UiHelpers.dpToPxThemed(themedContext, 1, 48.0f).toInt()
            box.setOnCheckedChangeListener(CheckedChangeHandler(this, 0, match))
            layout.addView(box)
        }
    }

    fun populateTypesAndAssignees() {
        // Only typeRow is checked, so assigneeRow must be initialized whenever typeRow is.
        if (!::typeRow.isInitialized) return
        typeRow.removeAllViews()
        // With no types a single hint text stands in for the chips.
        if (model.types.isEmpty()) {
            typeRow.addView(
                TextStyles.createStyledText(themedContext, "Odoo's default type", TextStyle2.Subhead, palette.secondaryText)
            )
        } else {
            // A type chip is selected when its recordId equals that of model.followUp.type; with
            // no type chosen, none is selected.
            for (option in model.types) {
                val record = option.rec
                val current = model.followUp.type
                typeRow.addView(
                    ThemedViews.createChip(
                        themedContext, record.recordName,
                        current != null && current.rec.recordId == record.recordId,
                        SharedClick(this, 9, option)
                    )
                )
            }
        }
        assigneeRow.removeAllViews()
        // "Me" is selected exactly when no assignee is set.
        assigneeRow.addView(
            ThemedViews.createChip(themedContext, "Me", model.followUp.assignee == null, SaveCallLambda(this, 5))
        )
        // Only the first 20 users get a chip.
        for (user in model.users.take(20)) {
            val assignee = model.followUp.assignee
            assigneeRow.addView(
                ThemedViews.createChip(
                    themedContext, user.recordName,
                    assignee != null && assignee.recordId == user.recordId,
                    DeferredAction(this, user, 1)
                )
            )
        }
        // Stages are refreshed too, but only once their row exists.
        if (::stageRow.isInitialized) {
            populateStages()
        }
    }

    /**
     * One chip per match, selected when model.selectedKey equals that match's key. Unlike
     * fillRecordChecks, any blank title, including whitespace-only, falls back to the name.
     */
    fun populateActivityTargets() {
        if (!::activityTargetRow.isInitialized) return
        activityTargetRow.removeAllViews()
        for (match in model.lookup.matches) {
            val kindLabel = match.kind.label
            var name = match.title
            if (name.isBlank()) {
                name = match.name
            }
            val text = kindLabel + ": " + name
            val selected = model.selectedKey == CallDetails.keyOf(match)
            val view = ThemedViews.createChip(themedContext, text, selected, MatchTask(this, match, MatchTask.Mode.SELECT_PREVIEW_MATCH))
            // Chips wrap their content and are spaced by a 6dp end margin.
            val params = LinearLayout.LayoutParams(-2, -2)
            params.marginEnd = UiHelpers.dpToPxThemed(themedContext, 1, 6.0f).toInt()
            activityTargetRow.addView(view, params)
        }
    }

    /**
     * Chip order is None, then each template, then "Custom...". customBox is shown, and the type
     * and assignee rows are rebuilt, only while scheduleType is "custom".
     */
    fun populatePresets() {
        presetRow.removeAllViews()
        addPresetChip("None", null)
        for (preset in FollowUpPresets.templates) {
            addPresetChip(preset.label, preset.id)
        }
        addPresetChip("Custom...", "custom")
        customBox.visibility = if (model.scheduleType == "custom") View.VISIBLE else View.GONE
        if (model.scheduleType == "custom") {
            populateTypesAndAssignees()
        }
    }

    /**
     * "Keep as is" is selected when model.contact is null. Otherwise the stage whose recordId
     * matches model.contact is selected.
     */
    fun populateStages() {
        stageRow.removeAllViews()
        stageRow.addView(
            ThemedViews.createChip(themedContext, "Keep as is", model.contact == null, SaveCallLambda(this, 0))
        )
        for (stage in model.stages) {
            val current = model.contact
            stageRow.addView(
                ThemedViews.createChip(
                    themedContext, stage.recordName,
                    current != null && current.recordId == stage.recordId,
                    DeferredAction(this, stage, 0)
                )
            )
        }
    }

    /**
     * Replaces any earlier banner, so only the latest result shows. Does nothing before results is
     * initialized.
     */
    fun showResult(message: String, tone: Tone) {
        if (!::results.isInitialized) return
        results.removeAllViews()
        results.addView(AlertBanner(themedContext, tone, message))
        if (tone == Tone.Danger) {
            HapticFeedback.onError(results)
        }
    }

    /**
     * Counts matches whose key is in model.keys. With a note and 3 such matches the text reads
     * "Will be added to 3 records' history:" followed by the note; an empty note or zero matches
     * gives the prompt instead.
     */
    fun updateLogPreview() {
        if (!::logPreview.isInitialized) return
        val note = model.summaryText()
        val count = model.lookup.matches.count { model.keys.contains(CallDetails.keyOf(it)) }
        logPreview.text = if (note.isEmpty() || count == 0) {
            "Choose at least one record to add this note to."
        } else {
            TextHelpers.concatFour(
                "Will be added to ",
                if (count == 1) "1 record's" else UiHelpers.concatNumber(count, " records'"),
                " history:\n",
                note
            )
        }
    }
}
