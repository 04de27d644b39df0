package app.calls

import android.widget.LinearLayout
import support.Listing
import odoo.ActivityItem
import app.media.UiHelpers
import app.ui3.AlertBanner
import app.widgets.TextStyle
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone

/**
 * ActionDispatcher's kind 11, moved here unchanged: lists the open activities read for the note
 * sheet's records (or the problem reading them) in its activity box, each with Done + note and
 * Reschedule, then a Plan activity button.
 */
class ActivityListTask(
    val target: Any?,
    val kind: Int,
    val argument: Any,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            11 -> {
                val file = target as NoteComposer; val open = argument as Listing
                val problem = open.message as String
                if (file.overlayView != null) {
                    val ctx = file.themedContext; val palette = file.palette; val box = file.activityBox
                    if (box != null) {
                        // Clearing first means repeated results replace the list instead of adding
                        // to it.
                        box.removeAllViews()
                        val activities = open.payload as List<ActivityItem>
                        // A problem message replaces the empty-list text, but any activities
                        // passed with it are still listed below.
                        if (problem.isNotEmpty()) box.addView(AlertBanner(ctx, Tone.Warning, problem))
                        else if (activities.isEmpty()) box.addView(TextStyles.label(ctx, "No open activity on this customer's records.", TextStyle.Subhead, palette.muted))
                        activities.forEach { found ->
                            val card = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                            val title = found.summary; val date = found.note
                            card.setPaddingRelative(0, UiHelpers.toPx(ctx, 1, 6f).toInt(), 0, UiHelpers.toPx(ctx, 1, 6f).toInt())
                            card.addView(TextStyles.label(ctx, "$title - ${found.dueText}", TextStyle.Headline, if (found.overdue) palette.danger else palette.text))
                            if (!date.isBlank()) card.addView(TextStyles.label(ctx, date, TextStyle.Footnote, palette.muted))
                            val picks = FlowLayout(ctx, 8, 1)
                            picks.addView(ThemedViews.button(ctx, "Done + note", PopupActions(file, found, 0)))
                            picks.addView(ThemedViews.button(ctx, "Reschedule", PopupActions(file, found, 1)))
                            card.addView(picks, file.rowParams(4))
                            box.addView(card)
                        }
                        val add = ThemedViews.button(ctx, "Plan activity", SaveCallLambda(file, 6))
                        val params = LinearLayout.LayoutParams(-2, -2)
                        params.topMargin = UiHelpers.toPx(ctx, 1, 6f).toInt()
                        box.addView(add, params)
                    }
                }
                return Unit
            }
        }
        return Unit
    }
}
