/*
 * Builds the card for one agenda item, stacking views into the inner layout in this order: title
 * row with bucket-coloured badge, optional subtitle, caption of stars, stage and assignee, company
 * chip, status line, action row. The status line and action row start hidden. rebuildActions fills
 * the action row with buttons backed by ActionRunner or CardActionTask, and those call back into
 * callbacks, showStatus or onOutcome. expanded and actionsShown are read only when rebuildActions
 * runs, so it must run again after they change.
 */
package overlay

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.calls.FlowLayout
import app.calls.FollowUpPresets
import app.companies.CompanyChips
import app.odoo.sync.ActivityAction
import app.odoo.sync.AgendaItem
import app.ui.ActionRunner
import app.ui3.TextStyle2
import app.ui3.ThemeColors
import app.util.DesignSettings
import app.util.RecordCardFactory

@SuppressLint("ViewConstructor")
internal class ItemCard(
    context: Context,
    @JvmField val item: AgendaItem,
    val callbacks: ToolbarCallbacks,
    @JvmField val onPrimary: (AgendaItem) -> Unit,
    private val onSecondary: (AgendaItem) -> Unit
) : LinearLayout(context) {

    /**
     * Read once at construction; later theme changes do not recolour an existing card.
     */
    val theme: ThemeColors = DesignSettings.getThemeColorsFor(context)

    /**
     * Read by rebuildActions: when true, the mark-done button reads "Tap again: mark done" and is
     * built with its flag set.
     */
    @JvmField var expanded = false
    /**
     * Toggled by CardActionTask mode 4. When true and the item supports RESCHEDULE, rebuildActions
     * adds the preset date row.
     */
    var actionsShown = false
    /**
     * Starts GONE; rebuildActions only swaps its children and never changes its visibility.
     */
    val actionsRow: LinearLayout
    /**
     * Hidden until the first showStatus call, which makes it visible.
     */
    private val statusView: TextView

    init {
        orientation = VERTICAL
        actionsRow = LinearLayout(context).apply {
            orientation = VERTICAL
            visibility = View.GONE
        }
        statusView = ViewFactory.createTextWithEllipsis(
            context = context,
            text = "",
            style = TextStyle2.Footnote,
            color = theme.secondaryText,
            maxLines = 0
        ).apply {
            visibility = View.GONE
        }

        val bucket = item.bucket
        // One colour pair per bucket: bg fills both the card and the badge, and fg colours the
        // badge text.
        val (bg, fg) = ViewFactory.pairFor(theme, bucket)
        val (card, inner) = RecordCardFactory.createCardViews(context, bg)

        val label = item.title
        val desc = item.subtitle
        val badge = item.countdown
        val row = AssistUtils.newGravityLayout(context, 0, 48).apply {
            addView(
                ViewFactory.createTextWithEllipsis(
                    context = context,
                    text = label,
                    style = TextStyle2.SubheadStrong,
                    color = theme.primaryText,
                    maxLines = 0
                ).apply {
                    // Overrides the maxLines given above: the title stops at two lines with a
                    // trailing ellipsis.
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }, ViewFactory.createLayoutParams(
                    width = 0,
                    height = LayoutParams.WRAP_CONTENT
                )
            )
            addView(
                ViewFactory.createLabel(
                    context = context,
                    text = badge,
                    bg = bg,
                    fg = fg
                ).apply {
                    // Read aloud as "<bucket label>: <countdown>".
                    contentDescription = "${bucket.label}: $badge"
                }, ViewFactory.createLayoutParams(
                    width = LayoutParams.WRAP_CONTENT,
                    height = LayoutParams.WRAP_CONTENT,
                    context = context,
                    marginLeft = 8
                )
            )
        }
        inner.addView(row)
        // The subtitle row is added only when the subtitle is not blank.
        if (desc.isNotBlank()) {
            inner.addView(
                ViewFactory.createTextWithEllipsis(
                    context = context,
                    text = desc,
                    style = TextStyle2.Footnote,
                    color = theme.secondaryText,
                    maxLines = 2
                ),
                ViewFactory.createLayoutParams(
                    context = context,
                    marginTop = 2
                )
            )
        }

        // Priority is clamped to 0..3, so 5 gives "★★★" and 0 gives no star entry at all.
        val stars =
            STAR.repeat(item.priority.coerceIn(0, 3)).takeIf { it.isNotEmpty() }
        // The stage is dropped when blank or already inside the subtitle, so it is not shown
        // twice.
        val stage = item.stage.takeIf {
            !it.isBlank() && !desc.contains(it)
        }
        val user = item.assignee.takeIf {
            !it.isBlank()
        }
        // Null parts are skipped, e.g. "★★  ·  Proposal  ·  for <assignee>"; with all three null
        // no caption row is added.
        val secondary = listOfNotNull(stars, stage, user?.let { "for $it" })
        if (secondary.isNotEmpty()) {
            inner.addView(
                ViewFactory.createTextWithEllipsis(
                    context = context,
                    text = secondary.joinToString("  ·  "),
                    style = TextStyle2.Caption,
                    color = if (item.priority >= 3) {
                        theme.highlightColor
                    } else {
                        theme.secondaryText
                    },
                    maxLines = 0
                ),
                ViewFactory.createLayoutParams(
                    context = context,
                    marginTop = 2
                )
            )
        }
        CompanyChips.addCompanyChip(
            parent = inner,
            companyId = item.companyId,
            fallbackName = item.companyName,
            flags = 0
        )

        // Added after the company chip, so status messages sit below it and above the actions.
        inner.addView(
            statusView,
            ViewFactory.createLayoutParams(
                context = context,
                marginTop = 6
            )
        )
        inner.addView(
            actionsRow, ViewFactory.createLayoutParams(
                context = context,
                marginTop = 6
            )
        )

        addView(card, ViewFactory.createLayoutParams())
        card.isClickable = true
        card.isFocusable = true
        card.setOnClickListener(ClickHandler(13, this))
        // Built from the unfiltered label, badge and subtitle, even when the subtitle row was
        // skipped.
        card.contentDescription =
            "$label. $badge. $desc. Tap for actions."
        card.isFocusable = true
        card.setAccessibilityDelegate(app.ui3.AccessibilityDelegate())
    }

    /**
     * Clears and refills the action row. Buttons follow the fixed list below, kept only where
     * item.actions has the action, so item.actions' own order does not matter.
     */
    fun rebuildActions() {
        actionsRow.removeAllViews()
        actionsRow.addView(
            FlowLayout(context, 8, 1).apply {
                for (action in listOf(
                    ActivityAction.DONE, ActivityAction.MANAGE, ActivityAction.RESCHEDULE,
                    ActivityAction.SCHEDULE, ActivityAction.NOTE, ActivityAction.OPEN,
                    ActivityAction.CALL, ActivityAction.WHATSAPP
                ).filter { item.actions.contains(it) }) {
                    // Branches follow the declaration order of ActivityAction.
                    when (action.ordinal) {
                        // Matched by ordinal, so the button label depends on ActivityAction's
                        // declaration order, not on the names listed above. ActionRunner kind 21
                        // performs the mark done.
                        0 -> addView(
                            ViewFactory.createButtonWithDefaults(
                                context, if (expanded) {
                                    "Tap again: mark done"
                                } else "Mark done", expanded, ActionRunner(
                                    this@ItemCard,
                                    21, context
                                )
                            )
                        )

                        // Ordinal 1 gives two buttons: "+1 day" (CardActionTask mode 3) and "Pick
                        // date" (mode 4), which reveals the preset row.
                        1 -> {
                            addView(
                                ViewFactory.createButtonWithDefaults(context, "+1 day", false, CardActionTask(this@ItemCard, 3))
                            )
                            addView(
                                ViewFactory.createButtonWithDefaults(
                                    context, "Pick date", false, CardActionTask(this@ItemCard, 4)
                                )
                            )
                        }

                        2 -> addView(
                            ViewFactory.createButtonWithDefaults(
                                context, "Add note", false, CardActionTask(this@ItemCard, 7)
                            )
                        )

                        // These buttons map to CardActionTask modes: 0 calls onTab, 1 onSelect, 2
                        // onReset, 6 onClose, and 5 (Edit) onWindow.
                        3 -> addView(
                            ViewFactory.createButtonWithDefaults(
                                context, "Open in Odoo", false, CardActionTask(this@ItemCard, 0)
                            )
                        )

                        4 -> addView(
                            ViewFactory.createButtonWithDefaults(
                                context, "Call", false, CardActionTask(this@ItemCard, 1)
                            )
                        )

                        5 -> addView(
                            ViewFactory.createButtonWithDefaults(
                                context, "WhatsApp", false, CardActionTask(this@ItemCard, 2)
                            )
                        )

                        6 -> addView(
                            ViewFactory.createButtonWithDefaults(
                                context, "Next step", false, CardActionTask(this@ItemCard, 6)
                            )
                        )

                        7 -> {
                            addView(
                                ViewFactory.createButtonWithDefaults(
                                    context, "Edit", false, CardActionTask(this@ItemCard, 5)
                                )
                            )
                        }

                        else -> throw NoWhenBranchMatchedException()
                    }
                }
            },
            ViewFactory.createLayoutParams()
        )
        // One button per FollowUpPresets option computed from the current date. Each is an
        // ActionRunner kind 20 carrying that date.
        if (actionsShown && item.actions.contains(ActivityAction.RESCHEDULE)) {
            actionsRow.addView(
                FlowLayout(context, 8, 1).apply {
                    for ((text, date) in FollowUpPresets.dateOptions(callbacks.currentDate())) {
                        this.addView(
                            ViewFactory.createButtonWithDefaults(
                                context, text, false, ActionRunner(
                                    this@ItemCard, 20, date
                                )
                            )
                        )
                    }
                }, ViewFactory.createLayoutParams(
                    context = context,
                    marginTop = 8
                )
            )
        }
    }

    /**
     * Unhides the status line and announces the message. Nothing in this class hides it again.
     */
    fun showStatus(message: String, busy: Boolean) {
        statusView.text = message
        statusView.visibility = View.VISIBLE
        // busy picks the active color; otherwise the inactive color is used.
        statusView.setTextColor(if (busy) theme.activeColor else theme.inactiveColor)
        statusView.announceForAccessibility(message)
    }

    // The result of a change made from this card (ActionRunnable 2, posted by the date move's callback).
    /** Shows [message] in the status line, in the active colour when [ok]. */
    fun showResult(message: String, ok: Boolean) = showStatus(message, ok)

    /** Set while a change from this card runs. */
    var busy = false

    /** The card's item, as the change's listener gets it. */
    val record: AgendaItem get() = item

    /** Told when a change made from this card went through: the records are read again. */
    fun interface DoneListener { fun onDone(item: AgendaItem) }
    /**
     * Refreshes ContextManager regardless of which item finished.
     */
    val listener = DoneListener { app.odoo.sync.ContextManager.refresh() }

    /** The card as ActionRunner's date move (kind 20) and mark done (kind 21) reach it. */
    val cardView: ItemCard? get() = this

    /** Shows a date move's ActionResult on the card, as the "+1 day" move does (LambdaDispatcher 23). */
    fun onOutcome(result: Any?) {
        // Builds a new LambdaDispatcher for every outcome.
        app.ui.LambdaDispatcher(23, this).invoke(result)
    }

    /** Fades the card out after a mark done, then runs [then]. */
    fun animateComplete(then: () -> Unit) {
        // Fades over 250 ms, then sets GONE and runs then. Alpha is left at 0, so showing the view
        // again needs alpha reset too.
        animate().alpha(0f).setDuration(250).withEndAction {
            visibility = View.GONE
            then()
        }.start()
    }

    private companion object {
        const val STAR = "★"
    }
}
