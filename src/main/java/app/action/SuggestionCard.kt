package app.action

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import app.rules.Learned
import app.ui3.TextStyle2
import app.ui3.Tone
import app.ui3.ToneLayout
import app.util.ButtonFactory

/**
 * The activity panel's learned-values card: the values put into the form by themselves ([learned])
 * and those only offered ([suggested]), each told by its reason. An offered value can be used
 * ([onUse]) or, for a list field, added to what is there ([onInclude]); an applied one can be
 * filled in again after an edit ([onFill]). [onShowHistory] adds a link to the earlier choices.
 */
class SuggestionCard(
    ctx: Context,
    val onUse: (Learned) -> Unit,
    val onFill: (Learned) -> Unit,
    val onInclude: (Learned) -> Unit,
    val onShowHistory: (() -> Unit)?,
) : LinearLayout(ctx) {
    var learned: List<Learned> = emptyList()
    var suggested: List<Learned> = emptyList()
    private val body = ToneLayout(ctx, Tone.Accent, 12)

    init {
        orientation = VERTICAL
        addView(body)
    }

    /** Rebuilds the card from [learned] and [suggested]; it is hidden while both are empty. */
    fun render() {
        body.removeAllViews()
        visibility = if (learned.isEmpty() && suggested.isEmpty()) GONE else VISIBLE
        body.addView(ContactViews.createText(context, "Learned from earlier saves", TextStyle2.CaptionStrong, true))
        for (item in learned) addRow(item, "Fill again") { onFill(item) }
        for (item in suggested) {
            addRow(item, "Use") { onUse(item) }
            if (item.value.ids.size > 1) addRow(null, "Add to the list") { onInclude(item) }
        }
        onShowHistory?.let { show ->
            body.addView(ButtonFactory.textButton(context, "Earlier choices") { show() })
        }
    }

    private fun addRow(item: Learned?, action: String, onClick: () -> Unit) {
        val row = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        if (item != null) row.addView(ContactViews.createText(context, item.why, TextStyle2.Footnote, false),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(ButtonFactory.compactSecondaryButton(context, action, onClick))
        body.addView(row, ContactViews.createLayoutParamsDefaults(0, 0, 28, context, 6))
    }
}
