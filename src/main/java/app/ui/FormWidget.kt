/*
 * Hosts a record form that starts in a loading state and then shows either a generated form (GEN)
 * or a simpler fallback panel (FIXED); every public method branches on the current DisplayMode.
 * The init block builds the containers and, unless the type is disabled in mode 0, launches a
 * PageLoader on the given scope. Setting formType switches the widget to GEN, and showFixedForm
 * switches it to FIXED. An event that arrives while loading is held in pendingEvent and replayed
 * into the fixed panel when that panel is built. dispose cancels the load job, the generated
 * form's job and the main-thread work queued for it.
 */
package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import app.address.Extraction
import app.calls.DispatchLambda
import app.calls.DispatchRunnable
import app.calls.TaskRunner
import app.capture.model.FieldType
import app.capture.model.ModelInfo
import app.domain2.ApiClient
import app.domain2.OdooFormClient
import app.capture.model.SessionManager
import app.form.AppSettings
import app.domain2.DateFormats
import app.domain2.RecordData
import app.domain2.RecordSync
import app.domain2.parseFieldErrors
import app.odoo.sync2.OdooAdapter
import app.ui3.AlertBanner
import app.ui3.ThemedViews
import app.ui3.Tone
import app.util.DesignSettings
import app.util.toM2mValue
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import outbox.DraftUtils
import app.media.UiHelpers

/**
 * Odoo form widget: loads the generated form, validates and builds its values,
 * and falls back to the simple form when the generated one is not used.
 */
class FormWidget(
    val ctx: Context,
    val type: ModelInfo,
    val session: ActivityHost2?,
    val scope: CoroutineScope,
    val action: (() -> Unit)?,
    val options: FormOptions,
    val mode: Int = 0,        // 0 also offers the switch to the simple form; above 0 always loads the generated form
    val recordId: Int = 0,    // the Odoo record the generated form edits; 0 for a new record
    var callback: ((hidden: Boolean) -> Unit)? = null
) {
    /**
     * Holds the banner area above the form area: init adds messageContainer first and
     * formContainer second, so banners always render above whichever form is shown.
     */
    val primaryContainer = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val messageContainer = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val formContainer = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Banner timers are posted on this main-thread handler, and dispose drops all of them with
     * removeCallbacksAndMessages(null).
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Starts as LOADING. In this class, only the formType setter moves it to GEN and only
     * showFixedForm moves it to FIXED.
     */
    var state = DisplayMode.LOADING
    /**
     * Assigned in every init branch. It is null only when mode is 0 and the type is disabled,
     * because that path builds the fixed form without loading anything.
     */
    val loadJob: Job?
    var pendingEvent: Extraction? = null
    /**
     * The generated form. The GEN branches of the validation, value, event and refresh methods
     * read it, and dispose cancels its job and tasks.
     */
    var formRecord: FormBuilder? = null
    var formState: OdooAdapter? = null
    var editorHolder: DispatchLambda? = null
    var lastEvent: ApiClient? = null
    var fixedReason: String? = null
    /**
     * Set first by dispose. Afterwards refresh and showFixedForm return at once, so nothing is
     * rebuilt on a disposed widget.
     */
    var destroyed = false

    val rootLayout: LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // A disabled type keeps rootLayout GONE. With mode above 0 it is still added and loaded,
        // just not visible.
        if (!type.enabled) visibility = View.GONE
    }

    init {
        primaryContainer.addView(messageContainer)
        primaryContainer.addView(formContainer)
        
        // The BlockLayout is rootLayout's first child, so the switch link, when present, sits
        // below it.
        rootLayout.addView(BlockLayout(ctx))
        
        if (mode == 0) {
            // Only mode 0 offers this link. Its tap handler is a TaskRunner built with kind 15 and
            // this widget.
            val switchLink = ThemedViews.createTappableText(
                ctx, 
                "Taking long? Use the simple form instead",
                TaskRunner(15, this)
            )
            rootLayout.addView(switchLink, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { 
                topMargin = UiHelpers.dpToPx(ctx, 1, 4f).toInt()
            })
        }
        
        // With mode above 0 the generated form loads whatever type.enabled says. With mode 0 a
        // disabled type goes straight to the fixed form with a null reason, so no warning banner
        // is shown and no job is started.
        if (mode > 0) {
            formContainer.addView(rootLayout)
            loadJob = scope.launch { PageLoader(this@FormWidget, 0).run() }
        } else {
            if (!type.enabled) {
                showFixedForm(null)
                loadJob = null
            } else {
                formContainer.addView(rootLayout)
                loadJob = scope.launch { PageLoader(this@FormWidget, 0).run() }
            }
        }
    }

    /**
     * The colour is matched against the theme colours in the listed order and the first equal one
     * wins; both info and accent give Tone.Info, and anything else gives Neutral. For example,
     * duplicateId "R-12" with message "Saved" produces the text "R-12. Saved".
     */
    fun showMessage(color: Int, message: String?, duplicateId: String?, dismissable: Boolean) {
        val colors = DesignSettings.colorsFor(ctx)
        val tone = when (color) {
            colors.warning -> Tone.Warning
            colors.danger -> Tone.Danger
            colors.success -> Tone.Success
            colors.info -> Tone.Info
            colors.accent -> Tone.Info
            else -> Tone.Neutral
        }
        val text = if (duplicateId != null && !duplicateId.isBlank()) "$duplicateId. $message" else message.orEmpty()
        val banner = AlertBanner(ctx, tone, text, null, null).apply {
            ViewFactory.setMargins(this, ctx, 0, 8)
        }
        messageContainer.addView(banner)
        // A banner that is not dismissable gets a DispatchRunnable (kind 10, holding the banner)
        // posted to run after 9000 ms. Dismissable banners are left until messageContainer is
        // cleared.
        if (!dismissable) {
            val timer = DispatchRunnable(this, 10, banner)
            mainHandler.postDelayed(timer, 9000)
        }
    }

    /**
     * Reports whether the user has entered anything. LOADING always answers false, GEN checks the
     * record's touchedFields, and FIXED is true when any field view is marked touched. A missing
     * form or panel counts as false.
     */
    fun hasUserValues(): Boolean {
        return when (state) {
            DisplayMode.LOADING -> false
            DisplayMode.GEN -> formRecord?.formState?.touchedFields?.isNotEmpty() == true
            DisplayMode.FIXED -> {
                val fields = formState?.panel?.fields?.values?.toList() ?: return false
                fields.isNotEmpty() && fields.any { it.touched }
            }
        }
    }

    /**
     * Acts only in FIXED. Every field flagged usesDefault that is still empty receives the
     * session's default value, converted with toM2mValue for M2M fields; fields the user has
     * already filled are left alone.
     */
    fun applyDefaults() {
        if (state == DisplayMode.FIXED) {
            val panel = formState?.panel ?: return
            val defaultValue = panel.session?.defaultValue() ?: return
            for (field in panel.modelInfo.fields) {
                if (field.usesDefault) {
                    val fieldView = panel.fields[field.fieldName]
                    if (fieldView != null && fieldView.isEmpty()) {
                        fieldView.setValue(
                            if (field.fieldType == FieldType.M2M) toM2mValue(defaultValue) else defaultValue,
                            false
                        )
                    }
                }
            }
        }
    }

    /**
     * The order matters. The destroyed flag is set before anything is cancelled so that later
     * refresh and showFixedForm calls bail out. Then come the loader, the generated form's job,
     * its refresh and save tasks on its host's handler, and its pending list. Last, every message
     * on this widget's handler is dropped, including banner timers.
     */
    fun dispose() {
        destroyed = true
        loadJob?.cancel()
        val form = formRecord
        if (form != null) {
            val handler = form.host.mainHandler
            form.job?.cancel()
            handler.removeCallbacks(form.refreshTask)
            handler.removeCallbacks(form.saveTask)
            form.pending.clear()
        }
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * While loading, each event overwrites the last one, so only the newest is replayed later.
     */
    fun handleEvent(e: Extraction) {
        when (state) {
            DisplayMode.LOADING -> pendingEvent = e
            DisplayMode.GEN -> formRecord?.applyRecord(e)
            DisplayMode.FIXED -> formState?.applyFormValues(e)
        }
    }

    /**
     * Does nothing before a generated form exists or after dispose.
     */
    fun refresh() {
        if (!destroyed) formRecord?.refreshValues()
    }

    fun getRecord(): RecordSync? = formRecord?.formState

    /**
     * Maps the error text in key onto the generated form's field views. It returns null when there
     * is no generated form or when no field errors are found; otherwise it returns whatever
     * showErrors gives for the final map.
     */
    fun buildView(key: String?): LinearLayout? {
        val form = formRecord ?: return null
        val fieldViews = form.fieldRegistry.views
        var errors = parseFieldErrors(key, fieldViews, FormCallback(form, 0))
        if (errors.isEmpty()) return null
        // Errors on fields that are not shown yet: show all fields and map the errors again
        if (errors.keys.any { name -> form.shownFields.none { it.node.name == name } }) {
            form.showAllFields()
            errors = parseFieldErrors(key, fieldViews, FormCallback(form, 1))
        }
        return form.showErrors(errors)
    }

    /**
     * Replaces everything in formContainer, including a rootLayout that may still be loading, with
     * the simple panel's container. It clears all banners and marks the options' pinned keys on
     * the panel before showing it.
     */
    fun showFixedForm(w: String?) {
        if (destroyed) return
        fixedReason = w
        state = DisplayMode.FIXED
        
        val dataView = DuplicateCheckPanel(ctx, type, session)
        val dataState = OdooAdapter(dataView)
        dataView.pinnedKeys = options.pinned.toSet()
        dataView.updateVisibility()
        
        formState = dataState
        formContainer.apply {
            removeAllViews()
            addView(dataView.container)
        }
        
        messageContainer.removeAllViews()
        if (w != null) {
            // Strips bracketed upper-case codes and the whitespace before them, then trailing
            // dots. For example, "Timeout [NET_ERROR]." becomes "Timeout", which is shown as
            // "(Timeout.)". If only a code remains, as with "[X_Y]", the reason is empty and the
            // full text is used instead, minus one trailing "..".
            val reason = Regex("\\s*\\[[A-Z_]+\\]").replace(w, "").trimEnd('.')
            val banner = "Odoo's own form could not be loaded, so you see the simple form. You can still fill it in and save. (" + 
                         (if (reason.isNotEmpty()) "$reason." else w).removeSuffix("..") + ")"
            showMessage(DesignSettings.getThemeColors().warning, banner, null, true)
        }
        
        // Replays the event held during loading into the new panel, clears it so it is applied
        // only once, and then calls the callback with hidden = false.
        pendingEvent?.let { dataState.applyFormValues(it) }
        pendingEvent = null
        callback?.invoke(false)
    }

    /**
     * Validates the current form and returns the view to scroll to, or null when nothing is wrong.
     * LOADING returns rootLayout itself. In GEN, errors are collected in priority order (required,
     * pinned, format, calendar end), and the containsKey checks keep only the first message for
     * each field.
     */
    fun getFirstInvalidView(): LinearLayout? {
        return when (state) {
            DisplayMode.LOADING -> rootLayout
            DisplayMode.GEN -> {
                val form = formRecord ?: return null
                val shown = form.shownFields
                val record = form.formState
                val pinned = form.host.options.pinned
                val errors = LinkedHashMap<String, String>()
                val order = record.layout.fieldOrder
                val data = record.data
                val defs = data.fieldDefs
                val rules = data.rules
                val required = ArrayList<String>()
                val values = data.currentValues()

                for (name in order) {
                    val nodes = rules[name] ?: continue
                    // The rule node used is the first non-hidden node whose conditions match the
                    // current values. The field counts as missing only when that node is required
                    // and not readonly, and the field is visible and empty.
                    val node = nodes.firstOrNull { !it.hidden && RecordData.matches(it, values) }
                    if (node != null && data.isRequired(node, values) && !data.isReadonly(node, values) && data.isVisible(name) && data.isEmptyValue(name)) {
                        required.add(name)
                    }
                }
                for (name in required) {
                    errors[name] = record.labelOf(name) + " is required."
                }

                // Pinned fields are required by the administrator's settings
                for (name in pinned) {
                    // Pinned fields are checked only when they are defined in the model, visible,
                    // empty and not already flagged. Any non-hidden node matching the current
                    // values is enough to raise the error.
                    if (defs.containsKey(name) && data.isVisible(name) && data.isEmptyValue(name) && !errors.containsKey(name)) {
                        val nodes = rules[name] ?: emptyList()
                        for (node in nodes) {
                            if (!node.hidden && RecordData.matches(node, data.currentValues())) {
                                errors[name] = record.labelOf(name) + " is required (administrator rule)."
                                break
                            }
                        }
                    }
                }

                // The format checks run only on fields without an earlier error whose matched node
                // is editable. Only String values are examined, so blank and non-string values
                // always pass.
                for (name in order) {
                    if (errors.containsKey(name)) continue
                    val def = defs[name] ?: continue
                    val nodes = rules[name] ?: emptyList()
                    val node = nodes.firstOrNull { !it.hidden && RecordData.matches(it, data.currentValues()) }
                    if (node != null && !data.isReadonly(node, data.currentValues())) {
                        val value = data.valueOf(name)
                        when (def.type) {
                            "monetary", "float" -> {
                                if (value is String && !value.isBlank()) {
                                    // A comma is accepted as the decimal separator: "3,5" becomes
                                    // 3.5 and passes, but "1,234.5" becomes "1.234.5", which does
                                    // not parse and so fails.
                                    val number = value.trim().replace(",", ".").toDoubleOrNull()
                                    if (number == null || number.isNaN() || number.isInfinite()) {
                                        errors[name] = record.labelOf(name) + ": enter a number."
                                    }
                                }
                            }
                            "char", "text" -> {
                                // A null size means no limit. With size 10, an 11-character value
                                // fails.
                                val max = def.size
                                if (max != null && value is String && value.length > max) {
                                    errors[name] = "${record.labelOf(name)} is too long (max $max characters)."
                                }
                            }
                            "date" -> {
                                if (value is String && !value.isBlank() && DraftUtils.parseDate(value) == null) {
                                    errors[name] = record.labelOf(name) + ": use the format " + DateFormats.datePattern() + "."
                                }
                            }
                            "integer" -> {
                                // The value is trimmed before parsing, so "12 " passes. "1.0"
                                // fails, as does any number outside the Int range, such as
                                // "3000000000".
                                if (value is String && !value.isBlank() && value.trim().toIntOrNull() == null) {
                                    errors[name] = record.labelOf(name) + ": enter a whole number."
                                }
                            }
                        }
                    }
                }

                val start = data.valueOf("start") as? LocalDateTime
                val stop = data.valueOf("stop") as? LocalDateTime
                // Applies only to calendar.event when both values are LocalDateTime and stop has
                // no earlier error. Because isBefore is strict, equal start and end times pass.
                if (record.model == "calendar.event" && start != null && stop != null &&
                    stop.isBefore(start) && !errors.containsKey("stop")
                ) {
                    if (defs["stop"]?.type == "datetime") {
                        errors["stop"] = "End must be after start."
                    }
                }

                val result = LinkedHashMap<String, String>(errors)
                // When any error belongs to a field that is not shown, all fields are revealed
                // first. Editor-level errors are then added, prefixed with the label, only for
                // shown fields that have no model-level error.
                if (result.keys.any { name -> shown.none { it.node.name == name } }) {
                    form.showAllFields()
                }
                for (field in shown) {
                    val error = field.editor.validationError()
                    if (error != null && !result.containsKey(field.node.name)) {
                        result[field.node.name] = form.labelOf(field) + ": " + error
                    }
                }
                // Whatever showErrors returns for the combined map is the result of the GEN
                // branch.
                form.showErrors(result)
            }
            DisplayMode.FIXED -> {
                val panel = formState?.panel ?: return null
                val dataView = panel.fields
                var result: FormField? = null
                
                // Every field's error is set on each pass, and a null message clears the old one.
                // The first failing field in map iteration order becomes the result; fields still
                // pending a check are skipped.
                for ((_, fieldView) in dataView) {
                    if (fieldView.isPendingCheck) continue
                    
                    val fieldDef = fieldView.spec
                    // A field counts as required when its spec says so or when the administrator
                    // pinned it.
                    val isRequired = fieldDef.isRequired || 
                                     fieldDef.fieldName in panel.pinned
                    
                    var errorMessage: String? = null
                    
                    if (isRequired && fieldView.isEmpty()) {
                        errorMessage = "Required"
                    }
                    
                    if (errorMessage == null && fieldView is DateTimeField2) {
                        val timeField = fieldView.timeInput
                        val dateField = fieldView.dateInput
                        
                        // The date text is checked before the time text; a required field whose
                        // two parts combine to no value gets "Pick a date".
                        if (!dateField.text.isBlank() && (DraftUtils.parseDate(dateField.text.toString()) == null)) {
                            errorMessage = "Use the format YYYY-MM-DD"
                        } else if (!timeField.text.isBlank() && (DraftUtils.parseTime(timeField.text.toString()) == null)) {
                            errorMessage = "Use the format HH:mm"
                        } else if (fieldDef.isRequired && fieldView.getValue() == null) {
                            errorMessage = "Pick a date"
                        }
                    }
                    
                    // Only required due-date fields are checked, and only by whether their date
                    // text parses.
                    if (errorMessage == null && fieldView is DueDateField && fieldDef.isRequired) {
                        val dateText = fieldView.dateInput.text
                        val parsedDate = DraftUtils.parseDate(dateText.toString())
                        if (parsedDate == null) {
                            errorMessage = "Use the format YYYY-MM-DD"
                        }
                    }
                    
                    fieldView.showError(errorMessage)
                    
                    if (errorMessage != null && result == null) {
                        result = fieldView
                    }
                }
                
                val startValue = dataView["start"]?.getValue() as? LocalDateTime
                val endValue = dataView["stop"]?.getValue() as? LocalDateTime
                val hasDuration = dataView["_duration"]?.getValue() as? String
                
                // The end-before-start check is skipped when a non-empty _duration value is
                // present. The stop entry exists here because endValue was read from it.
                if ((hasDuration.isNullOrEmpty()) && startValue != null && endValue != null && endValue.isBefore(startValue)) {
                    dataView["stop"]!!.showError("End is before the start")
                    if (result == null) result = dataView["stop"]
                }
                
                // Returns the container of the first invalid field, or null when every field
                // passed.
                result?.container
            }
        }
    }

    /** [getValues] under the company picker's name. */
    fun currentValues(): Map<String, Any?> = getValues()

    /**
     * LOADING gives an empty map. GEN builds the values from the record for this widget's type and
     * adds "_odoo_vals" holding the record's JSON. FIXED returns the panel's collected values.
     */
    fun getValues(): Map<String, Any?> {
        return when (state) {
            DisplayMode.LOADING -> emptyMap()
            DisplayMode.GEN -> {
                val form = formRecord ?: return emptyMap()
                val record = form.formState
                val vals = record.buildValues(form.host.type).toMutableMap()
                vals["_odoo_vals"] = record.toJson()
                vals
            }
            DisplayMode.FIXED -> {
                formState?.panel?.collectValues() ?: emptyMap()
            }
        }
    }

    // The names PageLoader sets while loading the generated form.
    /** Loads finished so far; above 0 a failing load replaces the form instead of the simple form. */
    var loadCount = 0
    /** Hears the reason of a failing reload. */
    var onLoadError: ((String) -> Unit)? = null
    /** The client the generated form was loaded with ([lastEvent]). */
    var loader: ApiClient?
        get() = lastEvent
        set(value) { lastEvent = value }
    /** The generated form's use, set when it is built: the widget then shows it ([state] GEN). */
    var formType: FormMode? = null
        set(value) {
            field = value
            // Any assignment, even null, switches the widget to GEN.
            state = DisplayMode.GEN
        }
    /** The banners above the form ([messageContainer]). */
    val overrides: LinearLayout get() = messageContainer
    /** The client the form loads through: the one it last loaded with, else one for the signed-in session. */
    val apiProvider: () -> ApiClient = { lastEvent ?: OdooFormClient(SessionManager.client()) }
    /** The starting values kept in the settings for this record type, which a new record's form opens with. */
    val draft: FormDraft get() = FormDraft(AppSettings.settings.defaultsFor(type.id))
    /** The keys of the values the form suggested itself (LambdaDispatcher kind 1 marks such a value "suggested"). */
    var suggestion = SuggestionKeys()

    companion object {
        // The name of the private shared-preferences file that backs the preferences field.
        private const val PREFS_NAME = "wpb_form"

        /** The form's Odoo service supplier (TaskReminderSection's FormWidget(25), ActivityEditor's service): the signed-in client. */
        operator fun invoke(kind: Int): () -> Any? = ServiceFactory(27)
    }
}
