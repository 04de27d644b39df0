/*
 * Two callbacks share one function type, and the constructor picks which. Kind 0 copies
 * CallSettings with the name and items of the group at position. Kind 1 renders search results
 * into a SearchFieldView's result list. For kind 1, position is the search sequence number the
 * results belong to; results whose number no longer equals field.searchSeq are ignored. Records
 * already picked (same recordId) are filtered out, and each remaining record becomes a clickable
 * row.
 */
package app.calls

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.actions.ClickHandler
import app.capture.model.IdNameRecord
import app.media.UiHelpers
import app.ui.AssistantUi
import app.ui.SearchFieldView
import app.ui3.AccessibilityDelegate
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews

internal class ResultListUpdater private constructor(
    val kind: Int,
    val host: Any,
    val position: Int,
) : (Any?) -> Any? {

    /**
     * Here position is the search sequence number the results belong to, not a list index.
     */
    constructor(position: Int, host: SearchFieldView) : this(
        kind = 1, host = host, position = position
    )

    /**
     * Here position indexes the LabeledGroup list passed as host.
     */
    constructor(host: List<*>, position: Int) : this(
        kind = 0, host = host, position = position
    )

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val settings = p1 as CallSettings
                val group = (host as List<LabeledGroup>)[position]
                return settings.copy(simMode = group.name, simAccounts = group.`items`)
            }

            else -> {
                val field = host as SearchFieldView
                val ctx = field.context
                val records = p1 as List<*>
                // Ignore results of a search that is no longer the current one.
                if (position != field.searchSeq) {
                    return Unit
                }
                // Drop records that are already picked.
                val matches = ArrayList<Any?>()
                val iterator = records.iterator()
                // Each result is compared by recordId against every picked item; a match jumps to
                // the next result without adding it.
                l1@ while (iterator.hasNext()) {
                    val item = iterator.next()
                    val record = item as IdNameRecord
                    val selected = field.items
                    if (!selected.isEmpty()) {
                        var i = 0
                        val size = selected.size
                        while (i < size) {
                            val existing = selected[i]
                            i++
                            if ((existing as IdNameRecord).recordId == record.recordId) {
                                continue@l1
                            }
                        }
                    }
                    matches.add(item)
                }
                val colors = field.theme
                val container = field.resultList
                container.removeAllViews()
                // The background is cleared first, so an empty result shows plain hint text
                // without the card.
                container.setBackground(null)
                if (matches.isEmpty()) {
                    val view = TextStyles.createStyledText(
                        ctx, "No match. Try a different word.",
                        TextStyle2.Footnote, colors.secondaryText
                    )
                    view.setPadding(
                        0, UiHelpers.dpToPx(ctx, 1, 6.0f).toInt(), 0,
                        UiHelpers.dpToPx(ctx, 1, 4.0f).toInt()
                    )
                    container.addView(view)
                } else {
                    // Non-empty results get a rounded surface card, and rows are clipped to its
                    // outline.
                    container.setBackground(
                        ThemedViews.createDefaultRoundedDrawable(
                            ctx, colors.surface, 6, 0, 24
                        )
                    )
                    ThemedViews.clipToRoundedOutline(container)
                    AssistantUi.setMargins(
                        container, field.context, 6, null, null,
                        null, 28
                    )
                    var i = 0
                    val iterator1 = matches.iterator()
                    while (iterator1.hasNext()) {
                        val next = i + 1
                        val record = iterator1.next() as IdNameRecord
                        // Divider between rows.
                        if (i > 0) {
                            val view = View(ctx)
                            view.setBackgroundColor(colors.divider)
                            val params: ViewGroup.MarginLayoutParams =
                                LinearLayout.LayoutParams(-1, 1)
                            params.setMarginStart(UiHelpers.dpToPx(ctx, 1, 14.0f).toInt())
                            container.addView(view, params)
                        }
                        val view = TextStyles.createStyledText(
                            ctx, record.recordName,
                            TextStyle2.Subhead, colors.primaryText
                        )
                        // Rows are at least 48dp tall, and gravity 16 (Gravity.CENTER_VERTICAL)
                        // centres the text vertically.
                        view.setMinHeight(AssistantUi.dpToPx(ctx, 48))
                        view.setGravity(16)
                        view.setPaddingRelative(
                            AssistantUi.dpToPx(ctx, 14), AssistantUi.dpToPx(ctx, 8),
                            AssistantUi.dpToPx(ctx, 14), AssistantUi.dpToPx(ctx, 8)
                        )
                        view.setBackground(
                            ThemedViews.createRippleDrawable(
                                0, ThemedViews.getOverlayColor(colors), 0, ctx,
                                0
                            )
                        )
                        view.setClickable(true)
                        view.setFocusable(true)
                        val name = record.recordName
                        // A null name leaves the content description unset.
                        if (name != null) {
                            view.setContentDescription(name)
                        }
                        view.setFocusable(true)
                        view.setAccessibilityDelegate(AccessibilityDelegate())
                        view.setOnClickListener(ClickHandler(view, field, record, 6))
                        container.addView(view)
                        i = next
                    }
                }
                return Unit
            }
        }
    }
}
