/*
 * Draws a star rating field for a selection field whose options are ordered pairs of a stored key
 * and a label. The stored value is the key of the chosen option. Its rank is that option's index,
 * and it fills that many stars. Every change, whether from applyValue or a tap, ends in
 * rebuildStars, which rebuilds the whole row and appends the label of the current option.
 */
package app.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.AssistUtils
import app.domain2.FieldDef
import app.ui3.AccessibilityActionDelegate
import app.ui3.TextStyle
import app.ui3.TextStyles
import app.util.DesignSettings

/**
 * Star rating picker over the selection's ordered [options]; option 0 is the unrated value
 * and every later option adds one star.
 */
internal class StarRating(
    ctx: Context,
    name: String,
    spec: FieldDef
) : BaseField(ctx, name, spec) {

    private val options = spec.selection
    /**
     * An empty value matches no key in normal use, which gives rank 0, so no stars are filled.
     */
    private var selected = ""
    private val starRow = AssistUtils.newLinearLayoutWithGravity(ctx, 0, 16)
    private val rankLabel = TextStyles.styled(ctx, "", TextStyle.Subhead, DesignSettings.getThemeColorsFor(ctx).textSecondary)
    /**
     * While disabled, stars are still drawn, but taps are ignored.
     */
    private var starsEnabled = true

    init {
        addContent(starRow)
        rebuildStars()
    }

    override fun onDisabledChanged(enabled: Boolean) {
        this.starsEnabled = enabled
    }

    override fun getValue(): Any = selected
    /**
     * A null value matches an empty selection.
     */
    override fun matchesValue(value: Any?): Boolean = selected == (value?.toString() ?: "")

    override fun applyValue(value: Any?) {
        selected = value?.toString() ?: ""
        rebuildStars()
    }

    private fun rebuildStars() {
        starRow.removeAllViews()
        // An unknown key falls back to rank 0. For example, with options None/Low/Medium/High, the
        // key of Medium gives rank 2: ★★☆.
        val rank = (options.indexOfFirst { it.first == selected }).takeIf { it >= 0 } ?: 0
        // Option 0 has no star, so four options give three stars. With fewer than two options, no
        // stars are drawn.
        for (i in 1 until options.size) {
            starRow.addView(TextView(context).apply {
                text = if (i <= rank) "★" else "☆"
                TextStyles.styleText(this, TextStyle.Title2, if (i <= rank) theme.accent else theme.textTertiary)
                gravity = Gravity.CENTER
                minWidth = DesignSettings.dpToPixels(context, 48)

                minHeight = DesignSettings.dpToPixels(context, DesignSettings.getDensity().scale())
                isClickable = true
                // For example, "Medium, 2 of 3 stars".
                contentDescription = "${options[i].second}, $i of ${options.size - 1} stars"
                isFocusable = true
                accessibilityDelegate = AccessibilityActionDelegate(
                    "android.widget.RadioButton", 0, { i == rank }
                )
                setOnClickListener {
                    if (!starsEnabled) return@setOnClickListener
                    AssistUtils.tap(this)

                    // Tapping sets the value to that star's key. Tapping cannot go back to option
                    // 0, and tapping the current star keeps its value.
                    selected = options[i].first
                    clearError()
                    rebuildStars()
                }
            })
        }
        /* the first star starts 10dp early, into its own min-width padding */
        starRow.getChildAt(0)?.layoutParams =
            LinearLayout.LayoutParams(-2, -2).apply { marginStart = -DesignSettings.dpToPixels(context, 10) }
        // When unrated, this shows option 0's label. With no options at all, it shows nothing.
        rankLabel.text = options.getOrNull(rank)?.second ?: ""
        // removeAllViews at the top also detaches rankLabel, so it is appended again after the
        // stars on every rebuild.
        starRow.addView(
            rankLabel,
            LinearLayout.LayoutParams(-2, -2).apply { marginStart = DesignSettings.dpToPixels(context, 8) })
    }
}
