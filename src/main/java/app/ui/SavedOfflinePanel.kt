/*
 * Builds the confirmation shown after a save is kept offline: a centred block with a tinted icon
 * badge, a heading and an explanatory note, then a column of Close, Pending saves and Add another
 * buttons. Each button calls the action passed in for it only when tapped. Colours come from the
 * theme of the given context. The button column is held in the public actions field, which init
 * fills after the centred block is added.
 */
package app.ui

import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import app.ui.ScreenAction as NavAction
import app.media.UiHelpers
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconViewFactory
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import com.synoria.capture.R

internal class SavedOfflinePanel(
    ctx: ContextThemeWrapper,
    pendingSaves: NavAction,
    addAnother: NavAction,
    close: NavAction
) : LinearLayout(ctx) {

    /**
     * Created before init runs, because property initializers run in declaration order, so init
     * can fill it. As a public field it stays reachable from outside the panel.
     */
    val actions: LinearLayout = UiHelpers.newVerticalLayout(ctx, 1)

    init {
        val c = DesignSettings.getThemeColorsFor(ctx)
        orientation = VERTICAL

        val center = LinearLayout(ctx).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPaddingRelative(0, AssistantUi.dpToPx(ctx, 16), 0, AssistantUi.dpToPx(ctx, 8))
        }
        val iconWrap = FrameLayout(ctx).apply {
            // The frame is sized 64 by 64 dp where it is added below, with the 32 dp icon centred
            // in it.
            background = ThemedViews.createRoundedDrawable(ctx, c.accentSoft, 32)
            addView(
                IconViewFactory.createIcon(ctx, R.drawable.ic_cloud, c.accent, 32),
                FrameLayout.LayoutParams(
                    AssistantUi.dpToPx(ctx, 32), AssistantUi.dpToPx(ctx, 32), Gravity.CENTER
                )
            )
        }
        center.addView(
            iconWrap,
            LinearLayout.LayoutParams(
                AssistantUi.dpToPx(ctx, 64),
                AssistantUi.dpToPx(ctx, 64)
            )
        )
        val head = TextStyles.createStyledText(
            ctx,
            "Saved offline",
            TextStyle2.Title3,
            c.textPrimary
        ).apply {
            gravity = Gravity.CENTER
            // Marked as an accessibility heading, so screen reader users can jump to it.
            ViewCompat.setAccessibilityHeading(this, true)
        }
        center.addView(
            head,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = AssistantUi.dpToPx(ctx, 12) }
        )
        val note = TextStyles.createStyledText(
            ctx,
            "It will be sent when Odoo is reachable. Nothing is lost: the app tries again by itself and " +
                "shows a notification when it went through. You can see it under Pending saves.",
            TextStyle2.Subhead,
            c.textSecondary
        ).apply { gravity = Gravity.CENTER }
        center.addView(
            note,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = AssistantUi.dpToPx(ctx, 6) }
        )
        // As a polite live region, this block's changes are announced by accessibility services
        // without interrupting what they are already saying.
        center.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(center)

        actions.addView(
            ButtonFactory.compactSecondaryButton(ctx, "Close") { close() }.apply {
                AssistantUi.setMargins(this, ctx, 12)
            }
        )
        actions.addView(
            ButtonFactory.secondaryLabelButton(
                ctx,
                "Pending saves",
                null
            ) { pendingSaves() }.apply {
                AssistantUi.setMargins(this, ctx, 8)
            }
        )
        actions.addView(
            ButtonFactory.secondaryLabelButton(
                ctx,
                "Add another",
                null
            ) { addAnother() }.apply {
                AssistantUi.setMargins(this, ctx, 8)
            }
        )
        addView(actions)
    }
}
