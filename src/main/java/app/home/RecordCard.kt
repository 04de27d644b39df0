/*
 * Builds a vertical card view from one CardData, all at construction time. A header holds the
 * title and an optional stale label, and the card state then picks the body. A loaded card shows a
 * headline, an optional subtitle and its values as a chart, a scaled row list or a joined line. A
 * non-blank model adds an open button. The tap handlers receive this card view, and the listener
 * and host lambdas are only stored here, never called.
 */
package app.home

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.dispatch3.ReferenceAdapter
import app.filter.CardData
import app.filter.DashValue
import app.filter.CardState
import app.overlay.ChartView
import overlay.ViewFactory
import app.ui.ActionDispatcher5
import app.ui.ActionRunner
import app.ui.BridgeFunction
import app.ui3.AccessibilityDelegate
import app.ui3.TextStyle2
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.view.ViewUtils

/**
 * The card is only ever built in code with its data, so the lint check for standard view
 * constructors is suppressed. Children are added once, in init, and nothing here rebinds them, so
 * new card data needs a new RecordCard.
 */
@SuppressLint("ViewConstructor")
class RecordCard(
    context: Context,
    val card: CardData,
    val listener: (CardData, DashValue?) -> Unit,
    val host: (CardData) -> Unit,
) : LinearLayout(context) {

    init { bind(context) }

    /**
     * Theme colours are read once and reused for every child. Padding goes through dp conversion
     * so spacing stays the same across screen densities.
     */
    private fun bind(context: Context) {
        val subtitle = card.subtitle; val headline = card.headline
        val message = card.message; val values = card.values
        val theme = DesignSettings.getThemeColorsFor(context)
        val secondary = theme.textSecondary; val errorStyle = theme.textError
        orientation = VERTICAL
        background = ThemedViews.createDefaultRoundedDrawable(
            context, theme.cardBackground, 6, theme.borderColor, 16)
        setPaddingRelative(
            DesignSettings.dpToPixels(context, 16),
            DesignSettings.dpToPixels(context, 14),
            DesignSettings.dpToPixels(context, 16),
            DesignSettings.dpToPixels(context, 10))

        // The title is forced onto one line. A stale card gets an "old numbers" label after the
        // title in the same header row.
        val header = AssistUtils.newGravityLayout(context, 0, 16)
        val title = ViewFactory.createTextWithEllipsis(
            context, card.cardId.label, TextStyle2.Title3, theme.titleColor, 2)
        ViewUtils.setSingleLine(title, true)
        header.addView(title,
            ViewFactory.createLayoutParams(height = ViewGroup.LayoutParams.WRAP_CONTENT))
        if (card.stale) header.addView(ViewFactory.createLabel(context,
            "old numbers", theme.labelText, theme.labelBackground))
        addView(header)

        // Only a loaded card goes on to the values and the "Open in Odoo" button.
        when (card.state) {
            CardState.UNAVAILABLE -> {
                addView(ViewFactory.createTextWithEllipsis(
                    context, message, TextStyle2.Footnote, secondary, 0),
                    ViewFactory.createLayoutParams(context = context, top = 6))
                return
            }
            // A blank or whitespace message falls back to the generic text, and the retry hint is
            // always appended, so "Timeout" becomes "Timeout Pull down to try again."
            CardState.ERROR -> {
                addView(ViewFactory.createTextWithEllipsis(context,
                    (message.takeUnless { it.isBlank() } ?: "Could not be loaded.") +
                        " Pull down to try again.", TextStyle2.Footnote, errorStyle, 0),
                    ViewFactory.createLayoutParams(context = context, top = 6))
                return
            }
            CardState.OK -> {
                // An urgent card draws its headline in the error colour instead of the primary
                // text colour.
                val headlineView = ViewFactory.createTextWithEllipsis(context, headline,
                    TextStyle2.Title1, if (card.urgent) errorStyle else theme.textPrimary, 0)
                // The headline becomes a tap target only when the card has a filter. It then gets
                // at least 48 dp of height and its own content description, which screen readers
                // announce in place of the bare number.
                if (card.filter != null) {
                    headlineView.minimumHeight = DesignSettings.dpToPixels(context, 48)
                    headlineView.gravity = Gravity.CENTER_VERTICAL
                    headlineView.isClickable = true
                    headlineView.setOnClickListener(ClickHandler(15, this))
                    headlineView.contentDescription = "$headline. Opens the list."
                    headlineView.isFocusable = true
                    headlineView.setAccessibilityDelegate(AccessibilityDelegate())
                }
                addView(headlineView, ViewFactory.createLayoutParams(context = context, top = 4))
                // A subtitle that is empty or only whitespace adds no view.
                if (!subtitle.isBlank())
                    addView(ViewFactory.createTextWithEllipsis(
                        context, subtitle, TextStyle2.Footnote, secondary, 0),
                        ViewFactory.createLayoutParams(context = context, top = 2))

                when (card.cardId.display) {
                    DisplayStyle.CHART -> {
                        // With two or more values, the chart gets parallel lists of float values
                        // and labels. With zero or one value, it gets the raw value list.
                        val chart = if (values.size >= 2)
                            ChartView(context,
                                values.mapTo(ArrayList<Number>()) { it.value.toFloat() }, values.mapTo(ArrayList()) { it.label })
                        else ChartView(context, values)
                        addView(chart, ViewFactory.createLayoutParams(context = context, top = 10))
                    }
                    DisplayStyle.LIST -> {
                        // Bars are scaled against the largest value, with a floor of 1. Values [5,
                        // 10] give fractions 0.5 and 1.0. Values all at 0.4 stay at 0.4 instead of
                        // filling the row, and an empty list cannot make the divisor 0.
                        val max = maxOf(1.0, values.maxOfOrNull { it.value } ?: 1.0).toFloat()
                        // At most eight rows are drawn. A row with its own filter gets a tap
                        // handler, and the others get null.
                        values.take(8).forEach { row ->
                            val onTap = if (row.filter != null) ActionRunner(this, 26, row) else null
                            addView(ProgressRowView(context, row,
                                (row.value.toFloat() / max), onTap),
                                ViewFactory.createLayoutParams(context = context, top = 4))
                        }
                        // A caption counts the values left out, so 11 values leave 3.
                        if (values.size > 8)
                            addView(ViewFactory.createTextWithEllipsis(context,
                                AssistUtils.joinWithInt(values.size - 8, "and ", " more"),
                                TextStyle2.Caption, secondary, 0),
                                ViewFactory.createLayoutParams(context = context, top = 2))
                    }
                    // KPI and TEXT share one line of "label text" pairs, separated by three
                    // spaces. An empty value list adds nothing.
                    DisplayStyle.KPI, DisplayStyle.TEXT -> {
                        if (values.isNotEmpty())
                            addView(ViewFactory.createTextWithEllipsis(context,
                                values.joinToString("   ") { "${it.label} ${it.text}" },
                                TextStyle2.Subhead, secondary, 0),
                                ViewFactory.createLayoutParams(context = context, top = 4))
                    }
                }
            }
        }

        // A blank odooModel leaves even a loaded card without the open button.
        if (!card.odooModel.isBlank()) addView(ViewFactory.createButtonWithDefaults(
            context, "Open in Odoo", false, ActionDispatcher5(11, this), 12),
            ViewFactory.createLayoutParams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT, context = context, top = 6))
    }
}
