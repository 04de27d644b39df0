/*
 * Shows a tour of several steps as one card with a step counter, title and body, plus Back and
 * Next buttons and a Skip link. stepIndex is the only state: the button handlers change it and
 * call showStep, which reads that step from tour.extra and updates the card and both buttons. The
 * buttons sit in the row's tag so that showStep can reach them. Every way out goes through goBack,
 * which marks the first-steps tour done before navigating back.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.form.AppSettings
import app.form.SettingsData
import app.guide.ModelInfo
import app.guide.Tutorials
import app.util.SettingsPrefs

class TourPage(internal val tour: ModelInfo) : Page() {
    override fun getTitle(): String = tour.label.orEmpty()
    /**
     * Index into tour.extra; the handlers keep it between 0 and size - 1.
     */
    internal var stepIndex = 0

    override fun build(host: Navigator): View {
        val ui = WidgetKit(host.context)
        val ctx = host.context
        // Loads the shared "settings" preferences once.
        if (!SettingsPrefs.loaded) {
            SettingsPrefs.prefs = ctx.getSharedPreferences("settings", 0)
            SettingsPrefs.loaded = true
        }
        AppSettings.init(ctx)

        val sp = ui.createSection(tour.label.orEmpty(), { goBack(host) }, false)
        val content = sp.secondary

        val stepLabel = ui.createText("", 12.5f, ui.colors.titleColor, false)
        val stepTitle = ui.createText("", 22f, ui.colors.textColor, true).apply {
            setPadding(0, ui.dp(12), 0, ui.dp(8))
        }
        val stepBody = ui.createText("", 16f, ui.colors.textColor, false).apply {
            setLineSpacing(0f, 1.2f)
        }

        val card = ui.createCard(ui.colors.cardColor).apply {
            setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(22))
            addView(stepLabel)
            addView(stepTitle)
            addView(stepBody)
        }
        content.addView(card, ui.createLayoutParams(top = 8))

        val buttonRow = ui.createRow().apply {
            val backButton = ui.createButton("Back", false, false) {
                // Back does nothing on the first step, where its button is also hidden.
                if (stepIndex > 0) {
                    stepIndex--
                    showStep(stepLabel, stepTitle, stepBody, this)
                }
            }
            val nextButton = ui.createButton("Next", true, false) {
                // On the last step, Next closes the page through goBack().
                if (stepIndex < tour.extra.size - 1) {
                    stepIndex++
                    showStep(stepLabel, stepTitle, stepBody, this)
                } else {
                    goBack(host)
                }
            }
            // showStep reads this tag as [back, next], so the order here must match.
            tag = listOf(backButton, nextButton)
            addView(backButton, ui.createLayoutParams(0, end = 8, weight = 1f))
            addView(nextButton, ui.createLayoutParams(0, weight = 1f))
        }
        content.addView(buttonRow, ui.createLayoutParams(top = 16))

        content.addView(ui.createLinkRow("Skip tour", { goBack(host) }), ui.createLayoutParams(top = 8))
        // First render, for step 0, before the view is returned.
        showStep(stepLabel, stepTitle, stepBody, buttonRow)

        return sp.primary
    }

    private fun goBack(host: Navigator) {
        // Only the tour whose model matches the first-steps tutorial sets tourDone; any other tour
        // just goes back.
        if (tour.model == Tutorials.firstSteps.model) {
            AppSettings.updateSettings { (it as SettingsData).copy(tourDone = true) }
        }
        host.back()
    }

    internal fun showStep(stepLabel: TextView, stepTitle: TextView, stepBody: TextView, buttonRow: LinearLayout) {
        val step = tour.extra[stepIndex]
        // Index 2 of five steps shows "Step 3 of 5".
        stepLabel.text = "Step ${stepIndex + 1} of ${tour.extra.size}"
        stepTitle.text = step.title
        stepBody.text = step.body

        @Suppress("UNCHECKED_CAST")
        val pair = buttonRow.tag as List<TextView>
        // INVISIBLE rather than GONE keeps the Back slot's space, so Next stays at half width on
        // the first step.
        pair[0].visibility = if (stepIndex == 0) View.INVISIBLE else View.VISIBLE
        pair[1].text = if (stepIndex == tour.extra.size - 1) "Done" else "Next"
        // The content description follows the label, so screen readers announce "Done" on the last
        // step.
        pair[1].contentDescription = pair[1].text
    }
}
