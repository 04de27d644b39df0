/*
 * Shows, as a card, the Odoo records and partners already known for the current phone number or
 * e-mail, built from ContextManager.state. The view registers its listener while attached and
 * calls render on attach. render throws away every child and rebuilds the card from the current
 * state each time it is called, so no view carries over between calls. The shown number, the
 * loading, error and empty messages, the record cards and the action buttons for selectedRecord
 * are all derived in that one pass.
 */
package overlay

import android.graphics.Color
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.calls.AssistUtils
import app.calls.FlowLayout
import app.calls.PhoneNumbers
import app.calls.SortComparator
import app.odoo.sync.CtxState
import app.companies.ActionDispatcher
import app.odoo.sync.CallType
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxRecord
import app.odoo.sync.RecordKind
import app.ui.LambdaDispatcher
import app.ui.ScreenActions
import app.ui.ValueHolder
import app.ui3.AccessibilityActionDelegate
import app.ui3.ShimmerView
import app.ui3.TextStyle2
import app.ui3.TextViews
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.media.UiHelpers
import outbox.DraftUtils

/**
 * "Existing in Odoo" card: lists the records Odoo already holds for the
 * current number.
 *
 * The view is a projection of the [ContextManager] state and is rebuilt on
 * every change. It stays hidden until the state has reached [minVersion] and
 * while there is nothing to look up.
 */
internal class ExistingRecordsView(
    baseContext: ContextThemeWrapper,
    val screenModel: ScreenActions,
    val minVersion: Long,
    @JvmField
    val selectionListener: ActionDispatcher
) : LinearLayout(baseContext) {
    /**
     * The record whose card is drawn as selected. Cards are matched by recordKey, not by identity,
     * so a rebuilt snapshot's copy of the same record still shows as selected.
     */
    @JvmField
    var selectedRecord: CtxRecord? = null
    /**
     * Resolved once at construction, so later appearance changes only reach this view when it is
     * created again.
     */
    val palette = DesignSettings.getThemeColorsFor(DesignSettings.withAppearance(baseContext))
    /**
     * Must stay one stable instance, because the same object is added to and removed from
     * ContextManager.listeners on attach and detach.
     */
    @Suppress("UNCHECKED_CAST")
    val stateListener = LambdaDispatcher(26, this) as (CtxState) -> Unit
    /** The capture form's actions, whose [ScreenActions.callback] binds a record as note or update (NoteAction). */
    @JvmField val model: ScreenActions = screenModel

    /**
     * Starts hidden so nothing shows before the first render decides there is something to
     * display.
     */
    init {
        orientation = VERTICAL
        visibility = GONE
    }

    /**
     * Always clears first, so repeated calls never stack cards.
     */
    fun render() {
        removeAllViews()
        val state = ContextManager.state
        val context = context
        // Hidden while the state is older than minVersion or there are no keys to look up. For
        // example, with minVersion 5 and state.seq 4 the view stays GONE even if records exist.
        if (state.seq < minVersion ||
            state.phase == CallType.IDLE || state.phase == CallType.NO_KEYS) {
            visibility = GONE
            return
        }
        visibility = VISIBLE

        val card = LinearLayout(context).apply {
            orientation = VERTICAL
            background = ThemedViews.createDefaultRoundedDrawable(
                context, palette.cardBackground, 8)
            setPaddingRelative(
                DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, 10),
                DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, 10))
        }
        val rawNumber = state.keys.firstPhone()?.raw
        val number = rawNumber?.let { PhoneNumbers.formatNumber(it) }
            ?: state.keys.emails.firstOrNull() ?: ""
        val snapshot = state.snapshot

        // Branch order matters. Only LOADING without a snapshot shows the shimmer, so a reload
        // with an older snapshot falls through and keeps showing that snapshot's records.
        when {
            state.phase == CallType.LOADING && snapshot == null -> {
                card.addView(ViewFactory.createTextWithEllipsis(
                    context, "Existing in Odoo",
                    TextStyle2.SubheadStrong, palette.textPrimary, maxLines = 0))
                card.addView(ShimmerView(context, 0, 14, 7).apply {
                    layoutParams = ViewFactory.createLayoutParams(
                        height = DesignSettings.dpToPixels(context, 14),
                        context = context, topMargin = 8)
                })
            }
            // Uses the state's message when it is not blank, else a generic line. The "You can
            // still save." suffix is always appended.
            state.phase == CallType.NOT_CONNECTED || state.phase == CallType.ERROR -> {
                card.addView(ViewFactory.createTextWithEllipsis(
                    context, "Existing in Odoo",
                    TextStyle2.SubheadStrong, palette.textPrimary, maxLines = 0))
                card.addView(ViewFactory.createTextWithEllipsis(
                    context,
                    (state.message.let { if (it.isBlank()) "Could not check Odoo." else it }) + " You can still save.",
                    TextStyle2.Footnote, palette.textSecondary, maxLines = 0),
                    ViewFactory.createLayoutParams(context = context, topMargin = 2))
            }
            // An OFFLINE phase with no data says the check could not run, rather than claiming
            // nothing exists.
            snapshot == null || snapshot.isEmpty() -> {
                if (state.phase == CallType.OFFLINE) {
                    card.addView(ViewFactory.createTextWithEllipsis(
                        context,
                        "Odoo is not reachable, so existing records cannot be checked. You can still save.",
                        TextStyle2.Footnote, palette.textSecondary, maxLines = 0))
                } else {
                    card.addView(ViewFactory.createTextWithEllipsis(
                        context, "Nothing in Odoo yet for $number",
                        TextStyle2.SubheadStrong, palette.textPrimary, maxLines = 0))
                    card.addView(ViewFactory.createTextWithEllipsis(
                        context, "Saving creates a new record.",
                        TextStyle2.Footnote, palette.textSecondary, maxLines = 0),
                        ViewFactory.createLayoutParams(context = context, topMargin = 2))
                }
            }
            else -> {
                // Open records of the wanted kinds plus partners matched by
                // phone or e-mail, one entry per record key.
                val wantedKinds = listOf(
                    RecordKind.LEAD, RecordKind.APPLICANT, RecordKind.TICKET,
                    RecordKind.TASK, RecordKind.QUOTE,
                    RecordKind.PARTNER)
                // Only open records of the listed kinds qualify. Partners qualify only when
                // matched by phone or e-mail.
                val fromRecords = snapshot.records.filter {
                    it.open && it.kind in wantedKinds
                }
                val fromPartners = snapshot.partners.filter {
                    "phone" in it.matchedBy || "email" in it.matchedBy
                }
                // distinctBy keeps the first item per key, and records come before partners in the
                // concatenation, so a record wins over a partner with the same key. Sorting
                // happens after deduplication.
                val items = (fromRecords + fromPartners).distinctBy { it.recordKey() }
                    .sortedWith(SortComparator(22, wantedKinds))
                val header = AssistUtils.newGravityLayout(context, 0, Gravity.CENTER_VERTICAL)
                header.addView(
                    ViewFactory.createTextWithEllipsis(
                        context, "Existing in Odoo · $number",
                        TextStyle2.SubheadStrong, palette.textPrimary, maxLines = 1),
                    ViewFactory.createLayoutParams(0, LayoutParams.WRAP_CONTENT))
                // Either an offline snapshot or an OFFLINE phase adds the badge, stamped with
                // snapshot.asOf, so cached data is marked with its age.
                if (snapshot.offline || state.phase == CallType.OFFLINE) {
                    header.addView(ViewFactory.createLabel(
                        context, "offline · " + ViewFactory.formatTime(snapshot.asOf),
                        palette.warning, palette.warningBackground))
                }
                card.addView(header)
                // Any non-empty ambiguous list shows the warning.
                if (snapshot.ambiguous.isNotEmpty()) {
                    card.addView(ViewFactory.createTextWithEllipsis(
                        context,
                        "Two contacts share this number. Check which one is right.",
                        TextStyle2.Footnote, palette.warning, maxLines = 0),
                        ViewFactory.createLayoutParams(context = context, topMargin = 2))
                }
                // One horizontal, scrollable row of record cards.
                val row = AssistUtils.newVerticalLayout(context, 0)
                row.setPaddingRelative(0, UiHelpers.dpToPx(context, 1,
                    8f).toInt(), 0, 0)
                // At most twelve cards are built. The count in the card's content description
                // still uses all items.
                for (item in items.take(12)) {
                    // Compared by key, so selection survives the rebuild.
                    val isSelected = selectedRecord?.recordKey() == item.recordKey()
                    val kindColor = ViewFactory.colorForKind(item.kind)
                    val itemCard = LinearLayout(context)
                    itemCard.orientation = VERTICAL
                    itemCard.minimumHeight = DesignSettings.dpToPixels(context, 48)
                    itemCard.setPaddingRelative(
                        DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, 6),
                        DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, 6))
                    // A selected card is filled with its kind colour. An unselected card uses the
                    // surface colour and passes the kind colour as the last argument.
                    itemCard.background = ThemedViews.createDefaultRoundedDrawable(
                        context, if (isSelected) kindColor else palette.surface, 6,
                        if (isSelected) 0 else kindColor)
                    itemCard.isClickable = true
                    itemCard.isFocusable = true
                    // White text is used only on the kind-coloured fill of the selected card.
                    val titleColor = if (isSelected) Color.WHITE else palette.textPrimary
                    itemCard.addView(ViewFactory.createTextWithEllipsis(
                        context, "${item.kind.label} · ${DraftUtils.truncate(26, item.title)}",
                        TextStyle2.SubheadStrong, titleColor, maxLines = 1))
                    // Second line: the subtitle, or the detail when the subtitle is blank.
                    val detail = item.detail.takeIf { item.subtitle.isBlank() } ?: ""
                    val secondLine = listOf(item.subtitle, detail).firstOrNull { !it.isBlank() } ?: ""
                    if (!secondLine.isBlank()) {
                        val line = TextViews.create(
                            context, DraftUtils.truncate(30, secondLine), TextStyle2.Caption,
                            if (isSelected) Color.WHITE else palette.textSecondary)
                        line.maxLines = 1
                        line.ellipsize = TextUtils.TruncateAt.END
                        itemCard.addView(line)
                    }
                    val description = "${item.kind.label} ${item.title}. ${item.subtitle}"
                    // Captures the selection as it was during this render. A change in selection
                    // is shown only by the next render.
                    val checkedState = { isSelected }
                    itemCard.contentDescription = description
                    itemCard.isFocusable = true
                    // Gives the card a radio button class name for accessibility, with the checked
                    // value coming from checkedState.
                    itemCard.accessibilityDelegate =
                        AccessibilityActionDelegate("android.widget.RadioButton", 0, checkedState)
                    itemCard.setOnClickListener(ClickHandler(itemCard, this, isSelected, item))
                    row.addView(itemCard,
                        ViewFactory.createLayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, context, margin = 8))
                }
                val scroller = HorizontalScrollView(context).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(row)
                }
                card.addView(scroller, ViewFactory.createLayoutParams())
                // A selected record that is no longer among the listed items gets no action
                // buttons.
                val selected = selectedRecord
                    ?.takeIf { sel -> items.any { it.recordKey() == sel.recordKey() } }
                if (selected != null) {
                    // Actions for the selected record.
                    card.addView(FlowLayout(context, 8, 1).apply {
                            addView(ViewFactory.createButtonWithDefaults(
                                context,
                                "Add this as a note to “${DraftUtils.truncate(22, selected.title)}”",
                                true, action = NoteAction(this@ExistingRecordsView, selected, 0)))
                            // The update button appears only when the capture form's selected
                            // model equals the record's model. For example, both "crm.lead" shows
                            // it, while "crm.lead" against "helpdesk.ticket" hides it.
                            if ((screenModel.selectedModel as ValueHolder).get() as String? == selected.model) {
                                addView(ViewFactory.createButtonWithDefaults(
                                    context, "Update record",
                                    action = NoteAction(this@ExistingRecordsView, selected, 1)))
                            }
                            addView(ViewFactory.createButtonWithDefaults(
                                context, "Open",
                                action = NoteAction(this@ExistingRecordsView, selected, 2)))
                        },
                        ViewFactory.createLayoutParams(context = context, topMargin = 8))
                }
                card.contentDescription =
                    "Existing in Odoo: ${items.size} found for $number"
            }
        }
        // Reached by every branch that did not hide the view, so exactly one card is added per
        // render.
        addView(card, ViewFactory.createLayoutParams())
    }

    /**
     * Renders right after registering so that state changes made while detached are shown.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ContextManager.listeners.add(stateListener)
        render()
    }

    /**
     * Unregisters before the superclass detach so a state change arriving during teardown does not
     * render a detached view.
     */
    override fun onDetachedFromWindow() {
        ContextManager.listeners.remove(stateListener)
        super.onDetachedFromWindow()
    }

}
