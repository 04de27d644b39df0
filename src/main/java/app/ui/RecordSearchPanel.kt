/*
 * Builds a panel that searches records of one selected model, with a model dropdown, debounced
 * text search, an archived toggle and paged loading. Changing the model, the query or the archived
 * box calls reset. reset clears the results and starts loadResults from offset zero. loadResults
 * increments requestId, copies the current model, query, archived flag and offset, and launches a
 * RecordSearchLoader with them and the panel. updateStatus derives the show-more button and the
 * count text from loading, hasMore, results and whether the status text is visible.
 */
package app.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.AssistUtils
import androidx.core.widget.doAfterTextChanged
import app.capture.model.OdooSearchHelper
import app.capture.model.RecordCategory
import app.dispatch3.Coroutines
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.ui3.DropdownView
import app.ui3.TextStyles
import app.util.DesignSettings
import callbacks.Task
import kotlin.Pair as Pair2

class RecordSearchPanel(

    val ctx: Context,

    val scope: CoroutineScope,

    val callback: Task<*>,

    val category: RecordCategory,

    val models: List<Pair2<String, String>> = when (category) {

        /**
         * For PIPELINE only five model keys stay, in the order modelLabels gives; every other
         * category keeps the full list.
         */
        RecordCategory.PIPELINE ->

            OdooSearchHelper.modelLabels.filter {

            it.first in arrayOf("crm.lead", "res.partner", "project.task", "hr.applicant", "helpdesk.ticket")

        }

        else -> OdooSearchHelper.modelLabels

    },

    initialModel: String? = null,

    val showArchived: Boolean = false,

    val selectionListener: (Any?) -> Unit

) {

    val container = AssistUtils.newVerticalLayout(ctx, 1)
    /** The panel's root ([container]), as ScenarioViewBinder's container swap (ActionRunner 7) reads it. */
    val view: LinearLayout get() = container

    // The initial model is kept only if it is one of the models; otherwise the first model is
    // used, and an empty models list throws NoSuchElementException here.
    var selectedModel = initialModel
        ?.takeIf { model -> this.models.any { it.first == model } }
        ?: this.models.first().first

    var query = ""

    var includeArchived = showArchived

    val results = ArrayList<Any>()
    // Delay in milliseconds that a text edit must stay unchanged before a search starts.
    val debounceDelay = 350L
    val byId = LinkedHashMap<Any, Any>()

    val searchInput = ViewFactory.createEditTextDefault(ctx, "Search by name, e-mail or phone…", InputType.TYPE_CLASS_TEXT)

    val resultsLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    val countLabel = ViewFactory.createTextDefaultColor(ctx, "", 12f, DesignSettings.getThemeColors().mutedTextColor, 16)

    val statusText = ViewFactory.createTextDefaultColor(ctx, "", 12f, DesignSettings.getThemeColors().statusColor, 16).apply { visibility = View.GONE }

    val retryButton = ViewFactory.createClickableText(ctx, "Try again", false) { loadResults() }.apply { visibility = View.GONE }

    val showMoreButton = ViewFactory.createClickableText(ctx, "Show more", false) { loadResults() }.apply { visibility = View.GONE }

    val footer = ViewFactory.createPaddedLayout(ctx, DesignSettings.getThemeColors().panelColor, 10).apply { visibility = View.GONE }

    // Stays null when there is only one model, because no dropdown is built then.
    var modelPicker: DropdownView? = null

    /** The model chips by model key, restyled when the model changes (LambdaDispatcher kind 13). */
    val chips = LinkedHashMap<String, TextView>()

    var hasMore = false

    var offset = 0

    var loading = false
    var loadJob: Job? = null
    var searchJob: Job? = null
    var requestId = 0

    // Views are added in this order, which sets the on-screen order from top to bottom.
    init {

        if (category != RecordCategory.ANY) {

            container.addView(
                ViewFactory.createText(ctx, category.label, 13f, DesignSettings.getThemeColors().textColor, bold = true)
            )

        }

        // A single model needs no choice, so the dropdown is skipped.
        if (this.models.size > 1) {

            modelPicker = DropdownView(

                ctx,

                caption = "Search in",

                options = this.models,

                selected = selectedModel

            ) { model: String ->

                if (model != selectedModel) {

                    selectedModel = model

                    reset()

                }

            }.also {

                container
                    .addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ViewFactory.dpToPx(ctx, 4) })

            }

        }

        container.addView(footer)

        ViewFactory.setMargins(searchInput, ctx, 8, null, null, null, 28)

        container.addView(searchInput)

        container.addView(

            CheckBox(ctx).apply {

                text = "Include archived"

                setTextColor(DesignSettings.getThemeColors().textColor)

                TextStyles.setSnappedTextSize(this, 13f)

                isChecked = includeArchived

                // Toggling the box drops loaded results and searches again from the first page.
                setOnCheckedChangeListener { _, checked -> includeArchived = checked; reset() }

            }

        )

        ViewFactory.setMargins(resultsLayout, ctx, 6, null, null, null, 28)

        container.addView(resultsLayout)

        ViewFactory.setMargins(countLabel, ctx, 6, null, null, null, 28)

        container.addView(countLabel)

        container.addView(statusText)

        container.addView(retryButton)

        ViewFactory.setMargins(showMoreButton, ctx, 6, null, null, null, 28)

        container.addView(showMoreButton)

        // Each edit cancels the pending search and starts a new timer, so typing "abc" quickly
        // leads to one reset for "abc" after 350 ms; the query is trimmed before it is stored.
        searchInput.doAfterTextChanged {

            searchJob?.cancel(null)

            query = it.toString().trim()

            searchJob = Coroutines.launch(scope, null, {

                Coroutines.delay(debounceDelay)

                reset()

            }, 3)

        }

    }

    fun loadResults() {

        // Values are read once here, so edits made while the loader runs do not change this
        // request.
        val myRequest = ++requestId

        val model = selectedModel

        val searchText = query

        val archived = includeArchived

        val skip = offset

        // The status text and retry button are cleared before updateStatus runs, so the show-more
        // button and the count label reflect loading, not an old error.
        loading = true

        statusText.text = ""

        statusText.visibility = View.GONE

        retryButton.visibility = View.GONE

        updateStatus()

        loadJob = Coroutines.launch(
            scope,
            null,
            RecordSearchLoader(myRequest, this, model, searchText, skip, archived),
            3
        )

    }

    fun updateStatus() {

        // Show more appears only when further pages exist and no status message is shown.
        showMoreButton.visibility = if (hasMore && statusText.visibility != View.VISIBLE) View.VISIBLE else View.GONE

        showMoreButton.text = if (loading) "Loading…" else "Show more"

        val modelName = models.firstOrNull { it.first == selectedModel }?.second ?: selectedModel

        // Cases are checked in order, so a visible status message blanks the count even while
        // loading; for example, one result with a blank query and no more pages gives "1 record
        // shown · most recently changed first".
        countLabel.text = when {

            statusText.visibility == View.VISIBLE -> ""

            loading && results.isEmpty() -> "Loading records…"

            loading -> "${results.size} records shown · loading…"

            results.isEmpty() -> {

                // When archived records are excluded, a hint to include them is appended to the
                // no-matches text.
                if (query.isBlank()) "No $modelName records found."

                else "No matches for “${query.trim()}” in $modelName." +

                    if (!includeArchived) " Try “Include archived”." else ""

            }

            else -> {

                val count = results.size

                val suffix = if (count == 1) "" else "s"

                buildString {

                    append("$count record$suffix shown")

                    if (hasMore) append(" · more available")

                    if (query.isBlank()) append(" · most recently changed first")

                }

            }

        }

    }

    // Cancels only the load job, not a pending debounce, and then loads the first page again.
    fun reset() {
        loadJob?.cancel(null)

        results.clear()
        resultsLayout.removeAllViews()
        hasMore = false
        offset = 0
        loadResults()
    }
}
