package overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.FlowLayout
import app.handover.HandoverAction
import app.odoo.model.OutcomeAction
import app.odoo.model.OutcomeKind
import app.odoo.sync.ActionResult
import app.odoo.sync.BubbleState
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxRecord
import app.odoo.sync.CtxState
import app.ui3.TextStyle2
import app.ui3.ThemeColors
import app.ui3.createDefaultRoundedDrawable
import app.util.DesignSettings
import com.synoria.capture.ui.NumberEntryActivity
import java.time.ZoneId
import kotlin.jvm.internal.Ref

/**
 * The context toolbar's view: the Odoo records that match the contact on screen, drawn for the
 * toolbar's layout (TAB, COMPACT, EXPANDED) from the ContextManager state. Every render rebuilds
 * the children; taps go to the merged actions (ActionRunner, VisibilityAction, StringAction,
 * RecordActionTask, TogglePanelAction), which reach the toolbar through [callbacks].
 */
@SuppressLint("ViewConstructor")
class ContextPanelView(
    context: Context,
    @JvmField val callbacks: ContextToolbarOverlay,
    private val maxHeight: () -> Int,
    private val dragListener: View.OnTouchListener,
) : LinearLayout(context) {
    @JvmField var showMenu = false
    @JvmField var showReport = false
    val theme: ThemeColors = DesignSettings.getThemeColorsFor(context)
    val zone: ZoneId = ZoneId.systemDefault()

    private var layout = BubbleState.COMPACT
    private var state = CtxState()
    private var pinned = false
    private var source: String? = null

    init {
        orientation = VERTICAL
    }

    fun render(layout: BubbleState, state: CtxState, pinned: Boolean, source: String?) {
        this.layout = layout
        this.state = state
        this.pinned = pinned
        this.source = source
        refresh()
    }

    /** Rebuilds the children from the last rendered state. */
    fun refresh() {
        removeAllViews()
        val ctx = context
        val pad = ViewFactory.dpToPx(ctx, 12)
        background = createDefaultRoundedDrawable(ctx, theme.surface, 16, theme.outline)
        if (layout == BubbleState.TAB) {
            // The tab is a single chip; a tap brings the compact toolbar back.
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
            val count = state.pendingCount()
            addView(ViewFactory.createButtonWithDefaults(ctx, if (count > 0) "Odoo · $count" else "Odoo",
                action = VisibilityAction(true, this)).apply { setOnTouchListener(dragListener) })
            return
        }
        setPadding(pad, pad, pad, pad)
        addView(header(ctx))
        if (state.message.isNotBlank()) {
            addView(text(ctx, state.message, TextStyle2.Footnote, theme.textSecondary, 3), ViewFactory.createLayoutParams(context = ctx, top = 4))
        }
        if (state.fix.isNotBlank() && !showReport) {
            addView(ViewFactory.createButtonWithDefaults(ctx, "Details", action = ActionRunner(this, 16)), ViewFactory.createLayoutParams(context = ctx, top = 4))
        }
        if (showMenu) addView(menu(ctx), ViewFactory.createLayoutParams(context = ctx, top = 8))
        if (showReport) addView(report(ctx), ViewFactory.createLayoutParams(context = ctx, top = 8))
        val snapshot = state.snapshot
        val records = snapshot?.let { it.partners + it.records }.orEmpty()
        if (state.suggest.isNotBlank() && state.keys.name.isNotBlank()) {
            // A name close to a known contact's: confirming it reports the pair (ActionRunner 22).
            addView(FlowLayout(ctx, 6, 1).apply {
                addView(text(ctx, "Is this ${state.keys.name}?", TextStyle2.Footnote, theme.textPrimary, 2))
                addView(ViewFactory.createButtonWithDefaults(ctx, "Yes, same person", action = app.ui.ActionRunner(this@ContextPanelView, 22, state)))
            }, ViewFactory.createLayoutParams(context = ctx, top = 6))
        }
        // "Allow manual number entry" (records-panel settings) adds the Enter number sheet to the card.
        if (ContextManager.settings.loadContextSettings().manualEntry) {
            addView(ViewFactory.createButtonWithDefaults(ctx, "Enter number", action = {
                ctx.startActivity(Intent(ctx, NumberEntryActivity::class.java).putExtra("name", state.keys.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }), ViewFactory.createLayoutParams(context = ctx, top = 6))
        }
        if (layout == BubbleState.COMPACT) {
            val summary = if (snapshot == null) "" else if (records.isEmpty()) "Nothing in Odoo yet." else
                records.groupBy { it.kind }.entries.joinToString(" · ") { (kind, list) -> "${list.size} ${kind.label.lowercase()}" }
            if (summary.isNotEmpty()) addView(text(ctx, summary, TextStyle2.Subhead, theme.textPrimary, 2), ViewFactory.createLayoutParams(context = ctx, top = 6))
            return
        }
        // EXPANDED: the contact's actions, then one card per record, in a scroll capped at the
        // toolbar's maximum height.
        val list = LinearLayout(ctx).apply { orientation = VERTICAL }
        val phone = state.keys.firstPhone()?.raw
        if (phone != null) {
            list.addView(FlowLayout(ctx, 6, 1).apply {
                addView(ViewFactory.createButtonWithDefaults(ctx, "Call", action = StringAction(this@ContextPanelView, phone, 0)))
                addView(ViewFactory.createButtonWithDefaults(ctx, "WhatsApp", action = StringAction(this@ContextPanelView, phone, 1)))
            })
        }
        if (snapshot != null && records.isEmpty()) {
            list.addView(text(ctx, "Nothing in Odoo matches this contact.", TextStyle2.Footnote, theme.textSecondary, 0), ViewFactory.createLayoutParams(context = ctx, top = 6))
        }
        records.forEach { list.addView(recordCard(ctx, it), ViewFactory.createLayoutParams(context = ctx, top = 8)) }
        val scroll = MaxHeightScrollView(ctx)
        scroll.maxPx = maxHeight()
        scroll.addView(list)
        addView(scroll, ViewFactory.createLayoutParams(context = ctx, top = 6))
    }

    private fun header(ctx: Context): View {
        val row = LinearLayout(ctx).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val title = state.keys.name.ifBlank { state.appLabel.ifBlank { source ?: "Odoo" } }
        // The title doubles as the drag handle.
        row.addView(text(ctx, title, TextStyle2.Headline, theme.textPrimary, 1).apply { setOnTouchListener(dragListener) },
            ViewFactory.createLayoutParams(width = 0, weight = 1f))
        val expanded = layout == BubbleState.EXPANDED
        row.addView(ViewFactory.createButtonWithDefaults(ctx, if (expanded) "Less" else "More", action = ActionRunner(this, if (expanded) 5 else 4)))
        row.addView(ViewFactory.createButtonWithDefaults(ctx, if (pinned) "Unpin" else "Pin", selected = pinned, action = VisibilityAction(this, pinned)))
        row.addView(ViewFactory.createButtonWithDefaults(ctx, "⋯", selected = showMenu, action = ActionRunner(this, 7)).apply { contentDescription = "Menu" })
        row.addView(ViewFactory.createButtonWithDefaults(ctx, "–", action = VisibilityAction(false, this)).apply { contentDescription = "Smaller" })
        row.addView(ViewFactory.createButtonWithDefaults(ctx, "×", action = ActionRunner(this, 9)).apply { contentDescription = "Hide" })
        return row
    }

    private fun menu(ctx: Context): View = FlowLayout(ctx, 6, 1).apply {
        addView(ViewFactory.createButtonWithDefaults(ctx, "Look again", action = ActionRunner(this@ContextPanelView, 3)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "New lead", action = ActionRunner(this@ContextPanelView, 11)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "New contact", action = ActionRunner(this@ContextPanelView, 12)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "New applicant", action = ActionRunner(this@ContextPanelView, 13)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "New ticket", action = ActionRunner(this@ContextPanelView, 14)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "New task", action = ActionRunner(this@ContextPanelView, 15)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "Stop reading", action = ActionRunner(this@ContextPanelView, 1)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "Toolbar settings", action = ActionRunner(this@ContextPanelView, 10)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "Assistant settings", action = ActionRunner(this@ContextPanelView, 2)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "Details", action = ActionRunner(this@ContextPanelView, 6)))
        addView(ViewFactory.createButtonWithDefaults(ctx, "Close menu", action = ActionRunner(this@ContextPanelView, 0)))
    }

    /** What the last look found and how: the source, the fix and the problems Odoo reported. */
    private fun report(ctx: Context): View = LinearLayout(ctx).apply {
        orientation = VERTICAL
        val lines = listOfNotNull(
            state.via.takeIf { it.isNotBlank() }?.let { "Found by: $it" },
            state.fix.takeIf { it.isNotBlank() },
        ) + state.snapshot?.problems.orEmpty() + state.snapshot?.ambiguous.orEmpty().map { "Also matches: $it" }
        (lines.ifEmpty { listOf("Nothing to report.") }).forEach {
            addView(text(ctx, it, TextStyle2.Footnote, theme.textSecondary, 0), ViewFactory.createLayoutParams(context = ctx, top = 2))
        }
        addView(ViewFactory.createButtonWithDefaults(ctx, "Hide details", action = ActionRunner(this@ContextPanelView, 6)), ViewFactory.createLayoutParams(context = ctx, top = 4))
    }

    private fun recordCard(ctx: Context, record: CtxRecord): View = LinearLayout(ctx).apply {
        orientation = VERTICAL
        addView(text(ctx, record.title, TextStyle2.SubheadStrong, theme.textPrimary, 2))
        val sub = listOf(record.stage, record.subtitle, record.nextActivityText).filter { it.isNotBlank() }.joinToString(" · ")
        addView(text(ctx, sub, TextStyle2.Caption, theme.textSecondary, 2))
        // Stages and History share one section below the buttons; TogglePanelAction fills it.
        val section = LinearLayout(ctx).apply { orientation = VERTICAL; visibility = View.GONE }
        val panel = this@ContextPanelView
        addView(FlowLayout(ctx, 6, 1).apply {
            addView(ViewFactory.createButtonWithDefaults(ctx, "Open", action = RecordActionTask(panel, record, 0)))
            addView(ViewFactory.createButtonWithDefaults(ctx, "In Odoo", action = RecordActionTask(panel, record, 2)))
            addView(ViewFactory.createButtonWithDefaults(ctx, "Edit", action = RecordActionTask(panel, record, 4)))
            if (record.open) addView(ViewFactory.createButtonWithDefaults(ctx, "Stages", action = TogglePanelAction(panel, record, section, 0)))
            addView(ViewFactory.createButtonWithDefaults(ctx, "History", action = TogglePanelAction(panel, record, section, 1)))
            // Share the link, directions to the record's address, and handing it to a colleague show in the same section.
            addView(ViewFactory.createButtonWithDefaults(ctx, "Share link", action = HandoverAction(0, ctx, section, record)))
            addView(ViewFactory.createButtonWithDefaults(ctx, "Directions", action = HandoverAction(1, ctx, section, record)))
            addView(ViewFactory.createButtonWithDefaults(ctx, "Hand over", action = HandoverAction(2, ctx, section, record)))
        }, ViewFactory.createLayoutParams(context = ctx, top = 4))
        addView(section, ViewFactory.createLayoutParams(context = ctx, top = 4))
    }

    private fun text(ctx: Context, s: CharSequence, style: TextStyle2, color: Int, maxLines: Int): TextView =
        ViewFactory.createTextWithEllipsis(ctx, s, style, color, maxLines)

    companion object {
        /** Shows an action's outcome on [view]: its message, in the success or error colour. */
        @JvmStatic
        fun applyStatusText(view: TextView, panel: ContextPanelView, result: ActionResult) {
            view.visibility = View.VISIBLE
            view.setTextColor(if (result.ok) panel.theme.success else panel.theme.danger)
            view.text = result.message
            view.announceForAccessibility(result.message)
            // A change that went through is reflected by a fresh look at Odoo.
            if (result.ok) panel.callbacks.requestRefresh()
        }

        /**
         * Fills [row] with one chip per outcome in [items]. The first tap on a chip arms it (kept
         * in [armed]); a second tap on the armed chip runs it (ReasonLoader), [label] tells which.
         */
        @JvmStatic
        fun populateChoices(
            row: FlowLayout,
            ctx: Context,
            label: TextView,
            record: CtxRecord,
            items: List<*>,
            panel: ContextPanelView,
            armed: Ref.ObjectRef<OutcomeKind?>,
        ) {
            row.removeAllViews()
            for (item in items) {
                val action = item as OutcomeAction
                val isArmed = armed.element == action.kind
                row.addView(ViewFactory.createButtonWithDefaults(ctx, action.label, selected = isArmed,
                    action = ReasonLoader(row, ctx, label, record, action, items, panel, armed)))
                if (isArmed) {
                    label.visibility = View.VISIBLE
                    label.setTextColor(if (action.destructive) panel.theme.danger else panel.theme.textSecondary)
                    label.text = "Tap \"${action.label}\" again to confirm."
                }
            }
        }
    }
}
