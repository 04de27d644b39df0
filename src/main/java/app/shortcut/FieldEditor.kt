/*
 * Lets the user set, change or clear the default value one field gets in a saved shortcut, drawing
 * a different editor into the screen body depending on the field's type. bindForm receives the
 * field definitions, looks up fieldName and any stored default, and builds either choice rows, a
 * typed input, or, for relational fields, a search box that fills a results list from background
 * name searches. Each search runs on its own thread and hands its matches back through a post to
 * the body, where a generation counter lets only the newest search replace options and redraw the
 * list. Many2many picks collect in chosenValues until Save writes them as one joined value. Every
 * save or removal goes through submitValue, which rewrites the shortcut's defaults in the session
 * preset and navigates back.
 */
package app.shortcut

import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import java.util.concurrent.atomic.AtomicInteger

import app.util.ButtonFactory

import com.synoria.capture.R

import app.ui.BlockLayout

import app.ui3.AccentColor
import app.ui3.LabeledEditField
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews

import app.capture.model.IdNameRecord
import app.capture.model.SessionManager
import app.domain2.OdooFormClient
import org.json.JSONArray

import app.domain2.FieldDef

import app.settings2.CaptureHub

import app.shortcut2.DefaultValue
import app.shortcut2.ShortcutStore

import app.media.UiHelpers

/** Edits the default for one field. String/number fields take typed input,
 *  a many2one / many2many field takes a search-and-pick, a yes/no field a
 *  pair of choices, a selection or date field a list of choices. */
class FieldEditor(
    id: String,
    val fieldName: String,
) : RecordFormScreen(id) {

    var searchJob: kotlinx.coroutines.Job? = null

    /** Counts started searches, so only the newest one's results are shown. */
    private val searchGeneration = AtomicInteger()

    /** Many2many defaults may hold several values, chosen one at a time,
     *  keyed by id with the shown name as value. */
    @JvmField
    val chosenValues = LinkedHashMap<String, String>()
    /**
     * The matches renderResults draws; only a search whose generation is still current replaces
     * this list, and only on the UI thread, so it is never written from a worker thread.
     */
    var options: List<IdNameRecord> = emptyList()

    /** The related model of the edited many2one / many2many field, once bound. */
    var relationModel: String = ""

    /** Name-searches the related model on the signed-in Odoo (off the UI thread) and posts the
     *  rendering back to the screen. */
    private val navigator = object {
        // Asks the session's client for name matches on the given model, passing an empty
        // JSONArray, a limit of 20 and the "ilike" operator; it blocks, so it is only called from
        // worker threads.
        fun searchRelated(model: String, query: String): List<IdNameRecord> =
            OdooFormClient(SessionManager.client()).nameSearch(model, query, JSONArray(), 20, "ilike")

        // Posting to body queues the action on the UI thread, which is where every view change and
        // every write to options must happen.
        fun runOnUiThread(action: () -> Unit) { body.post(action) }
    }

    override fun getTitle() = "Default value"

    /**
     * Builds the whole editor from the field definitions: header, type-specific editor, then a
     * Remove row when a default already exists.
     */
    override fun bindForm(fields: Map<String, FieldDef>) {
        val field = fields[fieldName]
        // An unknown field name gets only an info block; returning here skips the editor and the
        // Remove row.
        if (field == null) {
            body.addView(
                BlockLayout(
                    hostingContext, R.drawable.ic_info, "Field not found",
                    "This Odoo has no such field."
                ),
                ThemedViews.createLayoutParams()
            )
            return
        }

        val label = field.label
        val fieldType = field.type
        // Null when there is no stored record or no default for this field; it decides which
        // choice row is marked ACTIVE, what the text input starts with and whether Remove is
        // offered.
        val existing: DefaultValue? = loadRecord()?.defaults?.get(fieldName)

        body.addView(
            TextStyles.createStyledText(
                hostingContext, label, TextStyle2.Title2,
                theme.titleColor
            ),
            ThemedViews.createLayoutParams()
        )
        // When the field has a domain, its text is shown as a footnote under the title.
        field.domain?.let { explanation ->
            val params = ThemedViews.createLayoutParams()
            params.topMargin = UiHelpers.dpToPx(hostingContext, 1, 4f).toInt()
            body.addView(
                TextStyles.createStyledText(
                    hostingContext, explanation, TextStyle2.Footnote,
                    theme.footnote
                ),
                params
            )
        }
        addSpacer(16)

        when (fieldType) {
            "selection" -> {
                val list = RowGroupView(hostingContext)
                // Entries that are not pairs are skipped; each pair is (stored value, shown name),
                // and tapping a row saves at once with the name as the label.
                for ((value, name) in field.selection.filterIsInstance<Pair<String, String>>()) {
                    list.addRow(
                        SettingsRow(
                            context = hostingContext,
                            title = name,
                            accessory = if (existing?.value == value)
                                StateFlag.ACTIVE else StateFlag.INACTIVE,
                            onClick = { submitValue(DefaultValue(value, name)) }
                        )
                    )
                }
                body.addView(list, ThemedViews.createLayoutParams())
            }
            "date" -> {
                val list = RowGroupView(
                    hostingContext, null,
                    "Relative days are worked out every time the form opens."
                )
                // The stored value is the token on the left, not a date; the label is the shown
                // text, so a stored "+3" marks "In 3 days" as ACTIVE next time.
                val choices = listOf(
                    "today" to "Today",
                    "tomorrow" to "Tomorrow",
                    "+3" to "In 3 days",
                    "+7" to "In a week"
                )
                for ((value, name) in choices) {
                    list.addRow(
                        SettingsRow(
                            context = hostingContext,
                            title = name,
                            accessory = if (existing?.value == value)
                                StateFlag.ACTIVE else StateFlag.INACTIVE,
                            onClick = { submitValue(DefaultValue(value, name)) }
                        )
                    )
                }
                body.addView(list, ThemedViews.createLayoutParams())
            }
            "boolean" -> {
                val list = RowGroupView(hostingContext)
                // Booleans are stored as the strings "true" and "false", which is what the ACTIVE
                // checks compare against.
                list.addRow(
                    SettingsRow(
                        context = hostingContext,
                        title = "Yes", accessory = if (existing?.value == "true")
                            StateFlag.ACTIVE else StateFlag.INACTIVE,
                        onClick = { submitValue(DefaultValue("true", "Yes")) }
                    )
                )
                list.addRow(
                    SettingsRow(
                        context = hostingContext,
                        title = "No", accessory = if (existing?.value == "false")
                            StateFlag.ACTIVE else StateFlag.INACTIVE,
                        onClick = { submitValue(DefaultValue("false", "No")) }
                    )
                )
                body.addView(list, ThemedViews.createLayoutParams())
            }
            "many2one", "many2many" -> {
                val relation = field.comodel
                // With no related model nothing but the title is drawn for this field.
                if (relation != null) {
                    relationModel = relation
                    val isMultiEntry = fieldType == "many2many"

                    // Rebuilds the picks from the stored default only when nothing is picked yet,
                    // so picks made on this screen are not overwritten. Example: value "7;12" with
                    // label "Red, Blue" gives {7=Red, 12=Blue}; an empty id is skipped, and a
                    // missing name falls back to the id.
                    if (isMultiEntry && existing != null && chosenValues.isEmpty()) {
                        val ids = existing.value.split(';')
                        val names = existing.label.split(", ")
                        for ((index, id) in ids.withIndex()) {
                            if (id.isEmpty()) continue
                            chosenValues[id] = names.getOrNull(index) ?: id
                        }
                    }

                    // Picks are drawn in chosen, which is added above results so they stay visible
                    // while the matches change.
                    val results = LinearLayout(hostingContext).apply {
                        orientation = LinearLayout.VERTICAL
                    }
                    val chosen = LinearLayout(hostingContext).apply {
                        orientation = LinearLayout.VERTICAL
                    }

                    val search = LabeledEditField(
                        hostingContext, "Search ${label.lowercase()}",
                        InputType.TYPE_CLASS_TEXT
                    )

                    // Each change of the search text starts its own worker thread. Only the newest
                    // search's results are stored in `options`, on the UI thread.
                    search.observeText { query ->
                        val typed = query.trim().lowercase()
                        // incrementAndGet gives each keystroke's search its own number. If "a" is
                        // generation 1 and "ab" generation 2, a late reply for "a" sees 1 ≠ 2 at
                        // the check below and is dropped.
                        val generation = searchGeneration.incrementAndGet()
                        Thread {
                            val found = try {
                                navigator.searchRelated(relation, typed)
                            } catch (e: Exception) {
                                // A failed search posts nothing, so the list keeps whatever it
                                // showed before.
                                return@Thread
                            }
                            navigator.runOnUiThread {
                                if (generation == searchGeneration.get()) {
                                    options = found
                                    renderResults(
                                        results, chosen, relation, isMultiEntry
                                    )
                                }
                            }
                        }.start()
                    }

                    body.addView(search, ThemedViews.createLayoutParams())
                    // A 1-pixel-wide, 12dp-high empty view that only adds vertical space.
                    body.addView(
                        View(hostingContext).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                1, UiHelpers.dpToPx(hostingContext, 1, 12f).toInt()
                            )
                        }
                    )
                    body.addView(chosen, ThemedViews.createLayoutParams())
                    body.addView(results, ThemedViews.createLayoutParams())

                    // Only many2many needs an explicit Save, because a pick there adds to
                    // chosenValues instead of saving.
                    if (isMultiEntry) {
                        val params = ThemedViews.createLayoutParams()
                        params.topMargin = UiHelpers.dpToPx(hostingContext, 1, 16f).toInt()
                        body.addView(
                            ButtonFactory.primaryLabelButton(
                                hostingContext, "Save default", null,
                                onClick = {
                                    val ids = chosenValues.keys.joinToString(";")
                                    val names = chosenValues.values.joinToString(", ")
                                    submitValue(DefaultValue(ids, names))
                                }
                            ),
                            params
                        )
                    }
                    // First draw, before any search has returned: the picks, and either the "Me"
                    // row, the current options or the "Type to search." hint.
                    renderChosen(chosen)
                    renderResults(results, chosen, relation, isMultiEntry)

                    // Load the first matches once the search field is attached.
                    search.edit.post {
                        // Reads the counter instead of bumping it, so this first load shares the
                        // current generation; if the user types before its reply lands, the typed
                        // search bumps the counter and this reply is dropped.
                        val generation = searchGeneration.get()
                        Thread {
                            val found = try {
                                // An empty query, so the first matches appear without typing.
                                navigator.searchRelated(relation, "")
                            } catch (e: Exception) {
                                return@Thread
                            }
                            navigator.runOnUiThread {
                                if (generation == searchGeneration.get()) {
                                    options = found
                                    renderResults(
                                        results, chosen, relation, isMultiEntry
                                    )
                                }
                            }
                        }.start()
                    }
                }
            }
            else -> {
                val inputType =
                    if (fieldType in setOf("integer", "float", "monetary"))
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    else InputType.TYPE_CLASS_TEXT
                val input = LabeledEditField(hostingContext, label, inputType)
                input.text = existing?.value ?: ""
                body.addView(input, ThemedViews.createLayoutParams())
                val params = ThemedViews.createLayoutParams()
                params.topMargin = UiHelpers.dpToPx(hostingContext, 1, 16f).toInt()
                body.addView(
                    ButtonFactory.primaryLabelButton(
                        hostingContext, "Save default", null,
                        onClick = {
                            val typed = input.text.toString()
                            submitValue(DefaultValue(typed, typed))
                        }
                    ),
                    params
                )
            }
        }

        // Removing passes null, which submitValue turns into deleting the key from the shortcut's
        // defaults.
        if (existing != null) {
            addSpacer(16)
            body.addView(
                RowGroupView(hostingContext).apply {
                    addRow(
                        SettingsRow(
                            context = hostingContext,
                            title = "Remove this default",
                            destructive = true,
                            onClick = { submitValue(null) }
                        )
                    )
                },
                ThemedViews.createLayoutParams()
            )
        }
    }

    /**
     * Clears and redraws the pick list; with no picks the box is left empty, without even the
     * group header.
     */
    private fun renderChosen(box: LinearLayout) {
        box.removeAllViews()
        if (chosenValues.isEmpty()) return
        val group = RowGroupView(hostingContext, "Chosen (tap to remove)")
        // LinkedHashMap keeps pick order, and picking an id again keeps its place while updating
        // its name, so saved ids follow first-pick order. Tapping a row drops that pick and
        // redraws this box only.
        for ((id, name) in chosenValues) group.addRow(
            SettingsRow(
                context = hostingContext, title = name,
                icon = R.drawable.ic_check, tint = AccentColor.Green,
                accessory = StateFlag.INACTIVE,
                onClick = {
                    chosenValues.remove(id)
                    renderChosen(box)
                }
            )
        )
        val params = ThemedViews.createLayoutParams()
        params.bottomMargin = UiHelpers.dpToPx(hostingContext, 1, 12f).toInt()
        box.addView(group, params)
    }

    /** Lists the matches for the current search. */
    private fun renderResults(
        box: LinearLayout,
        chosen: LinearLayout,
        model: String,
        isMultiEntry: Boolean
    ) {
        // The box is cleared first, so each call replaces the previous matches instead of adding
        // to them.
        box.removeAllViews()
        val rows = RowGroupView(hostingContext)
        // For the users model a "Me" row comes first; it stores the literal id "uid" with label
        // "Me", either as a pick or as a saved default.
        if (model == "res.users") rows.addRow(
            SettingsRow(
                context = hostingContext,
                title = "Me", subtitle = "The person using the app",
                icon = R.drawable.ic_person, tint = AccentColor.Blue,
                accessory = StateFlag.INACTIVE,
                onClick = {
                    if (isMultiEntry) {
                        chosenValues["uid"] = "Me"
                        renderChosen(chosen)
                    } else
                        submitValue(DefaultValue("uid", "Me"))
                }
            )
        )
        // On many2many a tap only adds the match to chosenValues and redraws the chosen box; on
        // many2one it saves the record id and name at once.
        for (match in options) rows.addRow(
            SettingsRow(
                context = hostingContext,
                title = match.recordName,
                accessory = StateFlag.INACTIVE,
                onClick = {
                    if (isMultiEntry) {
                        chosenValues[match.recordId.toString()] = match.recordName
                        renderChosen(chosen)
                    } else
                        submitValue(
                            DefaultValue(match.recordId.toString(), match.recordName)
                        )
                }
            )
        )
        // The row count is zero only when there is no "Me" row and no matches, and then the hint
        // is shown instead of an empty group.
        if (rows.rowCount == 0) box.addView(
            TextStyles.createStyledText(
                hostingContext, "Type to search.",
                TextStyle2.Footnote, theme.footnote
            ),
            ThemedViews.createLayoutParams()
        ) else
            box.addView(rows, ThemedViews.createLayoutParams())
    }

    /**
     * Copies the session's shortcuts into a ShortcutStore, rewrites this shortcut's defaults and
     * writes the list back before leaving the screen.
     */
    fun submitValue(value: DefaultValue?) {
        val shortcut = ShortcutStore(CaptureHub.session.preset.shortcuts)
        // A null value removes fieldName from the defaults map; any other value adds or replaces
        // its entry, with the other fields' defaults left as they were.
        shortcut.mapShortcut(shortcutId) { it.copy(defaults = if (value == null) it.defaults - fieldName else it.defaults + (fieldName to value)) }
        CaptureHub.session.setShortcuts(shortcut.shortcuts)
        host.back()
        // Removing goes back one screen, while setting a value goes back a second time as well.
        if (value != null) host.back()
    }

    /** submitValue under the name RecordAction calls. */
    fun applyDefault(value: DefaultValue) = submitValue(value)

    /**
     * Static entry points: searchRecords runs the same lookup as navigator.searchRelated, and the
     * two render functions forward to the editor's private renderers, with the editor's
     * relationModel as the model.
     */
    companion object {
        /** The first 20 records of [model] whose name matches [text], from the signed-in Odoo. */
        @JvmStatic
        fun searchRecords(text: String, model: String): List<IdNameRecord> =
            OdooFormClient(SessionManager.client()).nameSearch(model, text, JSONArray(), 20, "ilike")

        /** Redraws [editor]'s matches into [box] and its picks into [chosen] after a search for [text]. */
        @JvmStatic
        fun renderSearchResults(box: LinearLayout, chosen: LinearLayout, text: String, editor: FieldEditor, isMultiEntry: Boolean) =
            editor.renderResults(box, chosen, editor.relationModel, isMultiEntry)

        /** Redraws [editor]'s picked records into [box] (LoginTask 2, a pick on a many-value field). */
        @JvmStatic
        fun renderChosen(box: LinearLayout, editor: FieldEditor) = editor.renderChosen(box)
    }
}
