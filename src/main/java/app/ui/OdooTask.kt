package app.ui

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import app.ui.RuleEditor
import app.util.DesignSettings
import app.util.ViewFactory.createText
import app.util.ViewFactory.dp
import app.rules.FieldInfo
import app.form.FieldSpec
import android.view.inputmethod.EditorInfo
import app.rules.SmartRules
import app.ui3.ThemedViews.createEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import org.json.JSONArray

// Coroutine bodies for the capture screens: the Odoo and image work runs on the IO dispatcher,
// the results are applied back on the caller's context.

/**
 * Looks up records by name and lets the user pick one of them in a dialog titled with the
 * label of [spec]. Shows a message when Odoo cannot be reached or nothing matches.
 */
internal suspend fun lookupModel(
    target: SettingsGroupPage,
    spec: FieldSpec,
    modelName: String,
    domain: String,
    onPicked: ValueUpdater
) {
    val models = withContext(Dispatchers.IO) { Coroutines.lookup(modelName, domain) }
    when {
        // Null means Odoo could not be reached, which is told apart from an empty result.
        models == null ->
            target
                .host()
                .showMessage("Odoo could not be reached. Try again when you are online.", null)
        models.isEmpty() ->
            target
                .host()
                .showMessage("Nothing in Odoo has that name.", null)
        else ->
            AlertDialog.Builder(target.context())
                .setTitle(spec.label)
                .setItems(models.map { it.third }.toTypedArray()) { _, index ->
                    onPicked.invoke(models[index].third)
                }
                .setNegativeButton("Cancel", null)
                .show()
    }
}

/**
 * Loads the fields of a model and passes them (or an empty list on failure) to [onConsume],
 * unless [target] has been destroyed in the meantime.
 */
suspend fun fetchFields(
    target: FormWidget,
    onConsume: (Any?) -> Unit,
    model: String,
    domain: String,
    spec: JSONArray
) {
    val fields = withContext(Dispatchers.IO) { Coroutines.fields(target, model, domain, spec) }
    // The fields arrive after the IO work, when the screen may already be gone; nothing is
    // delivered then.
    if (!target.destroyed) onConsume(fields.getOrDefault(emptyList()))
}

/**
 * Loads the fields of [modelName] and fills [container] with a search box and the list of
 * fields that can be picked, or with a hint when the fields could not be read.
 */
suspend fun renderFieldList(
    context: Context,
    container: LinearLayout,
    source: ModelFields,
    modelName: String,
    target: RuleEditor
) {
    val loaded = withContext(Dispatchers.IO) { source.fieldsOf(modelName) }
    // The old views stay until the load finishes, then are replaced by either the hint or the
    // list.
    container.removeAllViews()
    val fields = loaded.getOrNull()
    if (fields == null) {
        val message = createText(
            context,
            "Could not read the fields. You can type the field name instead.",
            12f,
            DesignSettings.getThemeColors().secondary
        )
        message.applyMargins(context, 6)
        container.addView(message)
    } else {
        // Only these field types are offered.
        val textFields =
            setOf("char", "text", "html", "selection", "many2one", "many2many", "boolean", "integer", "float", "monetary", "date", "datetime")
        val sorted = fields
            .values
            .filter { it.type in textFields && !it.readonly && it.store && it.name !in SmartRules.RESERVED_FIELDS }
            .sortedBy { it.label }
        val searchText = createEditText(context, "Search ${sorted.size} fields", EditorInfo.TYPE_CLASS_TEXT)
        searchText.applyMargins(context, 6)
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        searchText.addTextChangedListener(FilterTextWatcher(column, sorted, context, target, container))
        container.addView(searchText)
        container.addView(column)
        // The empty query shows the first 25 fields before anything is typed.
        populateResults(column, sorted, context, target, container, "")
    }
}

/** Shows up to 25 of [fields] whose label or name contains [query] as clickable rows in [column]. */
fun populateResults(
    column: LinearLayout,
    fields: List<FieldInfo>,
    context: Context,
    target: RuleEditor,
    container: LinearLayout,
    query: String
) {
    column.removeAllViews()
    val matching = fields.filter {
        // Matching ignores case, and a blank query matches every field.
        query.isBlank() || it.label.contains(query, true) || it.name.contains(query, true)
    }
    // At most 25 rows are shown; a narrower query reaches the rest.
    for (field in matching.take(25)) {
        val row = createText(
            context,
            "${field.label}  (${field.name}, ${field.type})",
            13f,
            DesignSettings.getThemeColors().text
        )
        row.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 8))
        row.isClickable = true
        row.setOnClickListener { target.onFieldPicked(field, container) }
        column.addView(row)
    }
}

/**
 * The functions above as one coroutine body for launch, holding their five arguments: [kind]
 * picks the function in the order of this file (0 loadContacts, 1 lookupModel, 2 fetchFields,
 * 3 attachScreenshot, 4 saveSteps, 5 runSetup, any other renderFieldList, whose callers hand over
 * the container, context, editor, model and field source in that order). [completion] is the
 * compiled form's continuation slot; callers pass null. Kinds 0 and 3 to 5, which no caller
 * reaches, are in OdooTask2.
 */
class OdooTask(
    private val a: Any?,
    private val b: Any?,
    private val c: Any?,
    private val d: Any?,
    private val e: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            1 -> lookupModel(a as SettingsGroupPage, b as FieldSpec, c as String, d as String, e as ValueUpdater)
            2 -> fetchFields(a as FormWidget, b as (Any?) -> Unit, c as String, d as String, e as JSONArray)
            else -> renderFieldList(b as Context, a as LinearLayout, e as ModelFields, d as String, c as RuleEditor)
        }
    }
}
