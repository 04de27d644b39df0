package app.ui

import android.content.Context
import android.widget.LinearLayout
import app.ui3.SectionCard
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.ViewFactory
import shared.ReviewData

/** The save review: the warnings, one card per section with its rows, then Back and the confirm button. */
internal class ReviewCard(ctx: Context, data: ReviewData, onBack: () -> Any?, onConfirm: () -> Any?) {
    val root: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    init {
        val colors = DesignSettings.palette(ctx)
        for (warning in data.warnings) {
            root.addView(TextStyles.label(ctx, warning, TextStyle2.Footnote, DesignSettings.getThemeColors().warning))
        }
        for (section in data.sections) {
            val card = SectionCard(ctx, section.title)
            for ((label, value) in section.rows) {
                card.addRow(TextStyles.label(ctx, if (value.isEmpty()) label else "$label: $value", TextStyle2.Body, colors.textColor))
            }
            ViewFactory.setMargins(card, ctx, 10)
            root.addView(card)
        }
        val buttons = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(ButtonFactory.secondaryButton(ctx, "Back", null, onBack))
        buttons.addView(ButtonFactory.primaryButton(ctx, data.confirmLabel, null, onConfirm))
        ViewFactory.setMargins(buttons, ctx, 12)
        root.addView(buttons)
    }
}
