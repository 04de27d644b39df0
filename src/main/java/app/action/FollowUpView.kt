/*
 * Builds a vertical panel of follow-up suggestions from a FollowUpOffer and passes whichever one
 * the user taps to runner. Each bind call tears the panel down and rebuilds it: a header row, then
 * the optional main suggestion as a chip with its reason below, then the presets as a chip group.
 * selectedKey is matched against suggestion ids to mark the choice already made. The panel starts
 * hidden and stays hidden when the offer has neither a main suggestion nor presets.
 */
package app.action

import android.content.Context
import android.widget.LinearLayout
import app.rules.FollowUpOffer
import app.rules.FollowUpSuggestion
import app.ui3.ChipGroupView
import app.ui3.TextStyle2
import app.ui3.Tone
import app.util.DimensionUtils
import app.util.IconViewFactory
import com.synoria.capture.R

class FollowUpView(
    val ctx: Context,
    val runner: (FollowUpSuggestion) -> Unit,
) : LinearLayout(ctx) {

    /**
     * Recorded by bind. The views are built from bind's parameters, which shadow these fields, and
     * not from the fields themselves.
     */
    var offer: FollowUpOffer? = null
    var selectedKey: String? = null

    init {
        orientation = VERTICAL
        visibility = GONE
    }

    fun bind(offer: FollowUpOffer, selectedKey: String?) {
        this.offer = offer
        this.selectedKey = selectedKey
        // Rebinding replaces the content rather than adding to it, so every earlier child is
        // dropped first.
        removeAllViews()
        val colors = DimensionUtils.getThemeColorsFor(ctx)

        // If main is null and presets is empty, the panel is hidden and bind returns before any
        // header is added.
        if ((buildList { offer.main?.let { add(it) }; addAll(offer.presets) }).isEmpty()) {
            visibility = GONE
            return
        }
        visibility = VISIBLE

        val headerRow = createRow(ctx)
        val sparkIcon = IconViewFactory.createIcon(
            ctx, R.drawable.ic_sparkle, colors.accent, 18
        )
        val iconParams = createLayoutParamsDefaults(
            dpToPx(ctx, 18),
            dpToPx(ctx, 18),
            context = ctx,
            marginBottom = 0,
        )
        iconParams.marginEnd = dpToPx(ctx, 8)
        headerRow.addView(sparkIcon, iconParams)
        headerRow.addView(
            createText(
                ctx, "Follow-up", TextStyle2.CaptionStrong, strongSemantics = true
            )
        )
        addView(headerRow, createLayoutParamsDefaults(context = ctx, marginBottom = 0))

        offer.main?.let { main ->
            val selected = selectedKey == main.id
            // A selected main suggestion gets a check prefix and the Success tone, and its
            // description states the selected state in words.
            val label = (if (selected) "✓ " else "") + main.label
            val tone = if (selected) Tone.Success else Tone.Accent
            val description = (if (selected) "Selected. " else "Suggested follow-up. ") + main.label
            addView(
                createChip(
                    ctx, label, tone,
                    description = description,
                    onClick = { runner(main) },
                ),
                createLayoutParamsDefaults(context = ctx, marginBottom = 8),
            )
            // An uncertain suggestion has a prompt to check the time appended to its reason.
            val body = main.reason + if (main.uncertain) " Please check the time." else ""
            val bodyView = createText(ctx, body, TextStyle2.Caption, true)
            bodyView.setPaddingRelative(dpToPx(ctx, 4), dpToPx(ctx, 4), 0, 0)
            addView(bodyView, createLayoutParamsDefaults(context = ctx, marginBottom = 0))
        }

        if (offer.presets.isNotEmpty()) {
            val labels = offer.presets.map { it.label }
            // indexOfFirst gives -1 when no preset id equals selectedKey, which becomes an empty
            // selection. For example, a match at index 2 preselects only {2}.
            val selectedIndex = offer.presets.indexOfFirst { it.id == selectedKey }
            val selectedSet = if (selectedIndex >= 0) setOf(selectedIndex) else emptySet()
            val group = ChipGroupView(
                ctx, labels, selectedSet, false
            ) { picked ->
                picked.firstOrNull()?.let { index -> offer.presets.getOrNull(index)?.let { runner(it) } }
            }
            group.contentDescription = "Follow-up times"
            addView(group, createLayoutParamsDefaults(context = ctx, marginBottom = 8))
        }
    }
}
