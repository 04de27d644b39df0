/*
 * A dropdown field for picking a flow stage. render rebuilds the whole list from selected, stages
 * and expanded: a header row that toggles expanded, then one option row per stage while expanded.
 * Picking an option sets selected, collapses the list and redraws. The field's value is the
 * selected IdNameRecord.
 */
package app.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import app.capture.model.IdNameRecord
import app.domain2.FieldDef
import app.media.UiHelpers
import app.overlay.CaptureJob
import app.ui3.AccessibilityActionDelegate
import app.ui3.Density
import app.ui3.RowAccessibilityDelegate
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.util.DesignSettings
import app.util.IconViewFactory
import com.synoria.capture.R

/**
 * Stage dropdown reflecting real data only: stages of the record's flow.
 * The current stage is always shown (prepended if absent); a stageless
 * record shows "Not set" until the user picks a stage.
 */
class StagePicker(
    context: Context,
    fieldName: String,
    spec: FieldDef,
    private val controller: CaptureJob
) : BaseField(context, fieldName, spec) {

    /**
     * Assigning this does not redraw the list, so callers must call render afterwards.
     */
    var stages: List<IdNameRecord> = emptyList()

    private val stageList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private var fieldEnabled = true
    /**
     * Public, but changing it outside this class only takes effect on the next render.
     */
    var expanded = false
    /** Whether the field takes taps (ClickHandler 11 reads it). */
    val enabled: Boolean get() = fieldEnabled
    var selected: IdNameRecord? = null
    /** The selected stage's id as a stage filter's key (ActionLambda3 kind 17). */
    val key: String get() = selected?.recordId?.toString().orEmpty()

    /**
     * The list container is added before the first render, so rows are placed into an attached
     * layout.
     */
    init {
        addContent(stageList)
        render()
    }

    override fun onDisabledChanged(enabled: Boolean) {
        // Returns early when the state is unchanged, which avoids a needless rebuild.
        if (fieldEnabled == enabled) return
        fieldEnabled = enabled
        // Disabling the field also collapses an open list.
        if (!enabled) expanded = false
        render()
    }

    override fun getValue(): Any? = selected

    /**
     * A record matches only if both its id and its name equal the selection. Any other value,
     * including null, matches only when nothing is selected.
     */
    override fun matchesValue(value: Any?): Boolean =
        when (value) {
            is IdNameRecord -> selected != null &&
                value.recordId == selected!!.recordId && value.recordName == selected!!.recordName
            else -> selected == null
        }

    override fun applyValue(value: Any?) {
        // The safe cast means any value that is not an IdNameRecord clears the selection.
        selected = value as? IdNameRecord
        render()
    }

    fun render() {
        stageList.removeAllViews()
        val current = selected
        // Real stages only; ensure the current assignment is a stage choice.
        val options = when {
            // For example, with current id 7 and stages with ids 3 and 5, the options become 7, 3,
            // 5. With current null, the options are just the stages.
            current == null -> stages
            stages.isNotEmpty() && stages.any { it.recordId == current.recordId } -> stages
            else -> listOf(current) + stages
        }

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The row's minimum height comes from the density scale.
            minimumHeight = UiHelpers.applyDimension(context, 1, currentDensity().scale().toFloat()).toInt()
            isEnabled = fieldEnabled
        }
        row.addView(
            TextStyles.createStyledText(context, current?.recordName ?: "Not set", TextStyle2.Body, theme.textPrimary),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        val chevron = IconViewFactory.createIcon(context, R.drawable.ic_chevron_down, theme.iconTint, 20)
        // The chevron rotates 180 degrees to point up while the list is open.
        chevron.rotation = if (expanded) 180f else 0f
        row.addView(chevron)
        row.contentDescription =
            "$text, ${current?.recordName ?: "Not set"}. ${if (expanded) "Collapse" else "Expand"} stages."
        row.isFocusable = true; row.accessibilityDelegate = RowAccessibilityDelegate()
        // Toggles the list and redraws it from scratch.
        row.setOnClickListener { expanded = !expanded; render() }
        stageList.addView(row)

        if (expanded) {
            for (stage in options) {
                val tv = TextStyles.createStyledText(
                    context, stage.recordName, TextStyle2.Body,
                    if (current != null && stage.recordId == current.recordId) theme.accent else theme.textPrimary
                )
                tv.minimumHeight = ViewFactory.dpToPx(context, currentDensity().scale()); tv.gravity = Gravity.CENTER_VERTICAL
                tv.setPaddingRelative(
                    ViewFactory.dpToPx(context, 12), ViewFactory.dpToPx(context, 4),
                    ViewFactory.dpToPx(context, 12), ViewFactory.dpToPx(context, 4)
                )
                val label = stage.recordName
                tv.contentDescription = label
                tv.isFocusable = true
                // Gives screen readers the same pick, collapse and redraw that a tap does.
                tv.accessibilityDelegate = AccessibilityActionDelegate("android.widget.RadioButton", 0) {
                    selected = stage; expanded = false; render()
                }
                tv.setOnClickListener { selected = stage; expanded = false; render() }
                stageList.addView(tv)
            }
        }

        // This only happens when nothing is selected and stages is empty, because a selected
        // record is always added to the options.
        if (expanded && options.isEmpty()) {
            stageList.addView(
                TextStyles.createStyledText(context, "No stages available", TextStyle2.Footnote, theme.textSecondary)
            )
        }
    }

    /** Display density, read once from the saved "density" preference and then cached. */
    private fun currentDensity(): Density {
        // Uses the shared DesignSettings.density cache and fills it on first use. A missing prefs
        // object or an unknown key falls back to compact.
        var density = DesignSettings.density
        if (density == null) {
            val key = DesignSettings.prefs?.getString("density", "compact") ?: "compact"
            density = Density.values().firstOrNull { it.key == key } ?: Density.COMPACT
            DesignSettings.density = density
        }
        return density
    }
}
