/*
 * Builds the bottom sheet that offers the capture actions for a selection. Actions are bucketed
 * into one card per SuggestionGroup, in enum order. Each card gets a row with an icon and tint
 * chosen from enum ordinals. Unavailable actions get gray rows with no click handler. An optional
 * loading footnote is appended after all the cards.
 */
package app.util

import android.content.Context
import android.util.TypedValue
import app.capture.actions.ActionItem
import app.capture.actions.SuggestionGroup
import app.capture.actions.SuggestionKind
import app.media.UiHelpers
import app.ui3.AccentColor
import app.ui3.BottomSheetLayout
import app.ui3.RowAccessory
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.ThemedViews
import app.ui3.createLayoutParams
import com.synoria.capture.R

/** Builds the result bottom-sheet listing the actions grouped by suggestion group, with a "For: …" header. */
object ResultDialogFactory {

    fun buildResultDialog(
        ctx: Context,
        actions: ArrayList<ActionItem>,
        selection: String,
        onPick: (ActionItem) -> Unit,
        onDismiss: () -> Unit,
        loading: Boolean,
    ): BottomSheetLayout {
        // Runs of whitespace are collapsed before the 70-character cut. The ellipsis depends on
        // the collapsed selection's length.
        val subtitle = if (selection.isBlank()) "What do you want to do?" else {
            // For example, a 100-character selection becomes its first 70 characters plus "…",
            // while one of exactly 70 characters is shown whole.
            val clean = selection.replace("\\s+".toRegex(), " ")
            "For: “${if (clean.length > 70) "${clean.take(70)}…" else clean}”"
        }
        val sheet = BottomSheetLayout(ctx, "Odoo Quick Capture", subtitle)
        val colors = getThemeColorsFor(ctx)

        // Follows SuggestionGroup declaration order, skipping groups with no actions.
        val grouped = SuggestionGroup.values().mapNotNull { group ->
            val items = actions.filter { it.group == group }
            if (items.isEmpty()) null else group to items
        }

        var cardIndex = 0
        grouped.forEach { (group, items) ->
            val card = RowGroupView(
                ctx,
                header = if (cardIndex == 0 && group == SuggestionGroup.CREATE) null else group.label,
            )
            items.forEach { action ->
                val rowTitle = action.label
                val available = action.available
                val subTitle = if (action.hint.isBlank()) null else action.hint
                // The icon is picked by SuggestionKind ordinal, so reordering that enum changes
                // icons, and an ordinal above 19 throws.
                val icon = when (action.actionId.ordinal) {
                    0 -> R.drawable.ic_bolt
                    1, 2 -> R.drawable.ic_person
                    3, 6 -> R.drawable.ic_check
                    4, 10, 12 -> R.drawable.ic_chat
                    5 -> R.drawable.ic_clock
                    7 -> R.drawable.ic_calendar
                    8 -> R.drawable.ic_edit
                    9 -> R.drawable.ic_paperclip
                    11, 13 -> R.drawable.ic_tray
                    14 -> R.drawable.ic_grid
                    15, 18 -> R.drawable.ic_sparkle
                    16, 19 -> R.drawable.ic_file
                    17 -> R.drawable.ic_search
                    else -> throw NoWhenBranchMatchedException()
                }
                // Unavailable rows are gray. Otherwise the tint comes from the group ordinal, and
                // group 0 is further split by action ordinal, with unlisted ones gray.
                val tint = if (!available) AccentColor.Gray else when (action.group.ordinal) {
                    0 -> when (action.actionId.ordinal) {
                        0 -> AccentColor.Blue
                        2 -> AccentColor.Purple
                        3, 6 -> AccentColor.Teal
                        4 -> AccentColor.Orange
                        5 -> AccentColor.Green
                        7 -> AccentColor.Indigo
                        else -> AccentColor.Gray
                    }
                    1 -> if (action.actionId == SuggestionKind.FIND) AccentColor.Teal else AccentColor.Indigo
                    2 -> AccentColor.Green
                    3 -> AccentColor.Orange
                    4 -> AccentColor.Purple
                    else -> throw NoWhenBranchMatchedException()
                }
                // The three WhatsApp chat actions keep the default accessory even when
                // unavailable, though they still get no click handler.
                val accessory = when {
                    action.actionId != SuggestionKind.WA_LEAD_FROM_CHAT &&
                    action.actionId != SuggestionKind.WA_QUEUE_CHAT &&
                    action.actionId != SuggestionKind.WA_PICK_CHATS && !available -> RowAccessory.Inactive
                    else -> RowAccessory.Default
                }
                card.addRow(
                    SettingsRow(
                        ctx,
                        rowTitle,
                        subTitle,
                        icon = icon,
                        tint = tint,
                        accessory = accessory,
                        onClick = if (!available) null else ({ onDismiss(); onPick(action) }),
                    )
                )
            }
            sheet.content.addView(
                card,
                createLayoutParams().apply {
                    // 16 dp gap between cards, none above the first.
                    if (cardIndex > 0) topMargin = UiHelpers.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 16f).toInt()
                },
            )
            cardIndex++
        }

        // The footnote goes below all cards and is only shown while loading.
        if (loading) {
            sheet.content.addView(
                ThemedViews.createStyledText(context = ctx, text = "Checking which record types your Odoo offers…", style = TextStyle2.Footnote, color = colors.textSecondary),
                createLayoutParams().apply {
                    topMargin = UiHelpers.applyDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, 12f).toInt()
                },
            )
        }
        return sheet
    }
}
