package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.util.Dimens

/**
 * The form kit of the "New lead" preview sheet: the app-themed context, its colours, titled
 * sections and label-over-value fields (a required field's label ends with " *").
 */
class CaptureFormBuilder(context: Context, mask: Int) {
    /** The context in the app theme. [mask] is the decompiled default-argument mask (themed context and colours left to their defaults). */
    val themedContext: Context = DesignSettings.wrapWithTheme(context)
    val colors: ThemeColors = DesignSettings.colors(themedContext)

    /** One titled card of fields; [add] appends a field under the title. */
    class Section(builder: CaptureFormBuilder, title: String) : LinearLayout(builder.themedContext) {
        init {
            orientation = VERTICAL
            val ctx = builder.themedContext
            background = ThemedViews.cardBackground(builder.colors.surface, ThemedViews.cardStroke(builder.colors), builder.colors.pressed, ctx, 12)
            setPaddingRelative(Dimens.dp(ctx, 16), Dimens.dp(ctx, 12), Dimens.dp(ctx, 16), Dimens.dp(ctx, 12))
            addView(TextStyles.create(ctx, title, TextStyle2.Headline, builder.colors.textPrimary))
        }

        fun add(field: View) {
            addView(field, ThemedViews.linearParams().apply { topMargin = Dimens.dp(context, 8) })
        }
    }

    /** [value] under its caption [label]. */
    fun field(label: String, value: View, required: Boolean): View {
        val column = LinearLayout(themedContext).apply { orientation = LinearLayout.VERTICAL }
        column.addView(TextStyles.create(themedContext, if (required) "$label *" else label, TextStyle2.Caption, colors.textSecondary))
        column.addView(value)
        return column
    }

    companion object {
        @JvmStatic fun section(builder: CaptureFormBuilder, title: String): Section = Section(builder, title)
    }
}
