/*
 * Builds the list row for one TodayItem and the dialog sheet that lists all of its actions.
 * buildItemRow lays out an avatar, a weighted text column, a pill button for the primary action
 * and, when there are other actions, an icon button. It also attaches long-press and click
 * listeners, and these are given the same host, item, runner and row. showItemActions needs an
 * Activity context. It lists the primary action and then the others as text buttons, adds the
 * optional Template and Remind me entries, and shows the dialog. Colours come from
 * DesignSettings.getThemeColorsFor and sizes from dpToPixels.
 */
package app.util

import android.app.Activity
import android.app.AlertDialog
import android.text.TextUtils
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import app.action.LongClickHandler
import app.activity2.ActionKind
import app.dispatch.AppServices
import app.activity2.TodayItem
import app.calls.AssistUtils
import app.util.SheetActionTask as CrmTask
import app.calls.RowActionTask
import app.reminder.ReminderDialogTask
import app.reminder.ReminderScheduler
import app.ui.ActionTask
import app.ui.Navigator
import app.ui.PageRunner as PayloadHolder
import app.ui.ToggleClickListener
import app.ui3.InitialsAvatar
import app.ui3.TextStyle2
import app.ui3.TextStyles
import com.synoria.capture.R
import com.synoria.capture.assist.TextHelpers

/**
 * The action row of an item (avatar, title and subtitle lines, the primary verb button,
 * the more-actions button and the long-press menu) and its action sheet.
 */
object ActionItemViews {

    /**
     * The when has no else branch, so it must cover every ActionKind entry, and each branch yields
     * a drawable. This means it never returns null, although the return type allows it.
     */
    @DrawableRes
    fun iconFor(kind: ActionKind): Int? = when (kind) {
        ActionKind.CALL -> R.drawable.ic_phone
        ActionKind.SMS -> R.drawable.ic_chat
        ActionKind.DONE -> R.drawable.ic_check
        ActionKind.SNOOZE -> R.drawable.ic_clock
        ActionKind.RESCHEDULE -> R.drawable.ic_calendar
        ActionKind.OPEN -> R.drawable.ic_link
    }


    fun buildItemRow(host: Navigator, item: TodayItem, runner: PayloadHolder): LinearLayout {
        val subtitle = item.subtitle
        val bucket = item.bucket
        val context = host.getContext()
        val colors = DesignSettings.getThemeColorsFor(context)
        val row = AssistUtils.newLinearLayoutWithGravity(context, 0, 16)
        // The row is at least 64dp tall, with 4dp start padding, 8dp top and bottom padding, and
        // no end padding.
        row.minimumHeight = DesignSettings.dpToPixels(context, 64)
        row.setPaddingRelative(
            DesignSettings.dpToPixels(context, 4), DesignSettings.dpToPixels(context, 8),
            DesignSettings.dpToPixels(context, 0), DesignSettings.dpToPixels(context, 8)
        )
        val title = item.title
        // Blank titles fall back to the bucket label for the avatar.
        val avatarText = if (title.isBlank()) bucket.label else title
        // The avatar is built with 40 and placed in a 40dp by 40dp box with a 12dp end margin.
        val avatar = InitialsAvatar(40, context, avatarText)
        val avatarParams = LinearLayout.LayoutParams(
            DesignSettings.dpToPixels(context, 40), DesignSettings.dpToPixels(context, 40)
        )
        avatarParams.setMarginEnd(DesignSettings.dpToPixels(context, 12))
        row.addView(avatar, avatarParams)
        val textColumn = AssistUtils.newVerticalLayout(context, 1)
        val titleView = TextStyles.createStyledText(context, title, TextStyle2.Headline, colors.label)
        // Titles get up to three lines when the font scale is at least 1.5 and one line otherwise.
        // For example, a scale of 1.5 gives 3 lines and 1.3 gives 1, and the overflow is
        // ellipsized at the end.
        titleView.maxLines = if (context.resources.configuration.fontScale >= 1.5f) 3 else 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        textColumn.addView(titleView)
        // Buckets with ordinal 0 or 1, the first two declared entries, get the alert colour for
        // their subtitle. Every other bucket uses the secondary label colour.
        val subtitleColor = if (bucket.ordinal == 0 || bucket.ordinal == 1) colors.alert else colors.secondaryLabel
        val subtitleView = TextStyles.createStyledText(context, subtitle, TextStyle2.Footnote, subtitleColor)
        subtitleView.maxLines = 2
        subtitleView.ellipsize = TextUtils.TruncateAt.END
        textColumn.addView(
            subtitleView,
            LinearLayout.LayoutParams(-1, -2).also { it.topMargin = DesignSettings.dpToPixels(context, 2) }
        )
        // A width of 0 with weight 1 gives the text column whatever space the avatar and trailing
        // buttons leave. Long titles therefore ellipsize instead of pushing the buttons off the
        // row.
        row.addView(textColumn, LinearLayout.LayoutParams(0, -2, 1.0f))
        val primary = item.primary
        val primaryButton = ButtonFactory.pillButton(
            context, primary.shortLabel, iconFor(primary), RowActionTask(runner, item, primary, row, 19)
        )
        // The button shows the short label, but screen readers hear the full label followed by the
        // title.
        primaryButton.contentDescription = "${primary.label}: $title"
        // The 48dp minimum height applies even when the short label is small.
        primaryButton.minimumHeight = DesignSettings.dpToPixels(context, 48)
        primaryButton.setPaddingRelative(
            DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, 6),
            DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, 6)
        )
        val primaryParams = LinearLayout.LayoutParams(-2, -2)
        primaryParams.setMarginStart(DesignSettings.dpToPixels(context, 8))
        row.addView(primaryButton, primaryParams)
        // The more-actions button is added only when the item has actions besides the primary one.
        // Its RowActionTask takes host first and code 20, unlike the pill's, which takes runner
        // first and code 19.
        if (item.others.isNotEmpty()) {
            val moreLabel = "More actions for $title"
            val moreTask = RowActionTask(host, item, runner, row, 20)
            row.addView(
                IconButtons.iconButton(
                    context, R.drawable.ic_sliders, moreLabel,
                    DesignSettings.getThemeColorsFor(context).label, moreTask
                ),
                LinearLayout.LayoutParams(DesignSettings.dpToPixels(context, 48), DesignSettings.dpToPixels(context, 48))
            )
        }
        row.setOnLongClickListener(LongClickHandler(host, item, runner, row))
        // The row is made clickable and focusable so that it can take focus and clicks as well as
        // long presses.
        row.isClickable = true
        row.isFocusable = true
        row.setOnClickListener(ToggleClickListener(item, host, runner, row, 1))
        // Screen readers hear the bucket label, title and subtitle joined by ". ", for example
        // "Label. Title. Subtitle".
        row.contentDescription = TextHelpers.concat(bucket.label, ". ", title, ". ", subtitle)
        return row
    }

    @JvmStatic fun showItemActions(host: Navigator, item: TodayItem, runner: PayloadHolder, row: LinearLayout) {
        // A non-Activity context only sets the host title to a hint and returns without a dialog.
        // AlertDialog.Builder below takes the Activity.
        val context = host.getContext() as? Activity ?: run {
            host.setTitle("Open the app for more actions.")
            return
        }
        val sheetRoot = AssistUtils.newVerticalLayout(context, 1)
        // The dialog is created before any button so that each button's task can be handed the
        // sheet.
        val sheet = AlertDialog.Builder(context).setView(sheetRoot).create()
        sheetRoot.setPadding(
            DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context,16), DesignSettings.dpToPixels(context,16), DesignSettings.dpToPixels(context,8)
        )
        val title = item.title
        val phone = item.phone
        val subtitle = item.subtitle
        sheetRoot.addView(
            TextStyles.createStyledText(context, title, TextStyle2.Headline, DesignSettings.getThemeColorsFor(context).label)
        )
        sheetRoot.addView(
            TextStyles.createStyledText(context, subtitle, TextStyle2.Footnote, DesignSettings.getThemeColorsFor(context).secondaryLabel),
            LinearLayout.LayoutParams(-1, -2).also { it.topMargin = DesignSettings.dpToPixels(context,2); it.bottomMargin = DesignSettings.dpToPixels(context,8) }
        )
        // The primary action always comes first. Any kind that also appears in others is listed a
        // second time.
        val actions: List<ActionKind> = listOf(item.primary) + item.others
        for (kind in actions) {
            sheetRoot.addView(
                ButtonFactory.textButton(
                    context, kind.label,
                    iconFor(kind), CrmTask(sheet, runner, item, kind, row, 10)
                ),
                LinearLayout.LayoutParams(-1, -2)
            )
        }
        // Template appears only when the phone is not blank and the "sh_templates" preference is
        // true. The preference counts as true when unset.
        if (!phone.isBlank() && AppServices.recentsSettings().prefs.getBoolean("sh_templates", true)) {
            sheetRoot.addView(
                ButtonFactory.textButton(
                    context, "Template",
                    R.drawable.ic_chat, ActionTask(sheet, runner, item, 19)
                ),
                LinearLayout.LayoutParams(-1, -2)
            )
        }
       // attach this behaviour for remind me any item
        val dialogTitle = item.title
        val itemWho = item.model
        val itemResId  = item.resId

        // Remind me is added only when ReminderScheduler.isEnabled reports true for this context.
        // The task gets the title, subtitle, phone, model and resId captured above.
        if (ReminderScheduler.isEnabled(context)) {
                sheetRoot.addView(
                    ButtonFactory.textButton(
                        context, "Remind me",
                        R.drawable.ic_clock,
                        ReminderDialogTask(sheet, context, dialogTitle, subtitle, phone, itemWho, itemResId)
                    ),
                    LinearLayout.LayoutParams(-1, -2)
                )
            }
        // The sheet is shown only after every entry has been added.
        sheet.show()
    }

    /** [buildItemRow] and [showItemActions] under the names TabScreen and ActionTask call. */
    @JvmStatic fun rowFor(host: Navigator, item: TodayItem, runner: PayloadHolder): LinearLayout = buildItemRow(host, item, runner)
    /**
     * Forwards with the same arguments. The row passed in is the one the sheet's tasks receive.
     */
    @JvmStatic fun addActions(host: Navigator, item: TodayItem, runner: PayloadHolder, row: LinearLayout) = showItemActions(host, item, runner, row)
}

/** The My Day row builders under the name the tab screens use. */
typealias TodayRows = ActionItemViews
