/*
 * Defines every record type the capture screens can create or update, and turns a screen capture
 * plus the user's form input into an Odoo write payload. Built-in models, custom models loaded
 * from user JSON, and models supplied by the active workspace are merged by allModels, which
 * findModel and the UI read from. Each FieldSpec may carry an extractor lambda that fills the
 * field from an Extraction, and captureNote builds the note text that those extractors put into
 * note fields. buildValues is the last step: it turns a chosen model and its form values into a
 * JSONObject, checking them against the record's field metadata and listing the fields it leaves
 * out. The custom model registry is replaced as a whole on each load and is read through a
 * volatile field.
 */
package app.capture.model

import app.activity.ActivityHolder
import app.address.AppPatterns
import app.address.ContentKind
import app.address.LeadExtractor
import app.address.Extraction
import app.subject.SubjectResolver
import app.subject.quickCreate
import app.domain2.NoteBundle
import app.menu2.SnapshotCache
import app.util.LoadingFlags
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import outbox.DraftUtils
import app.format.Formats
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale

/**
 * The single source of truth for Odoo record models. Each declares its
 * fields; the UI renders properly-typed inputs from them. Custom models can
 * be registered at runtime (they flow through every screen identically).
 */

object OdooModels {

    /**
     * Pairs of Odoo model name and display label; the pairs are fixed and do not depend on the
     * registered models.
     */
    val modelLabels = listOf(
        "crm.lead" to "Lead",
        "res.partner" to "Contact",
        "project.task" to "Task",
        "hr.applicant" to "Applicant",
        "helpdesk.ticket" to "Ticket",
        "calendar.event" to "Meeting",
        "sale.order" to "Quotation / Order",
        "project.project" to "Project"
    )

    /**
     * Option lists are (value, label) pairs; the values are the strings sent to Odoo, and the
     * labels are only shown.
     */
    private val leadPriority = listOf("0" to "Low", "1" to "Medium", "2" to "High", "3" to "Very high")
    private val leadPriorityLong = listOf("0" to "Low priority", "1" to "Medium priority", "2" to "High priority", "3" to "Urgent")
    private val lowHigh = listOf("0" to "Low", "1" to "High")

    /**
     * Shorthand for FieldSpec. Because ex is the last parameter, a trailing lambda at a call site,
     * as in f("name", ...) { resolveTitle(it) }, becomes the field's extractor.
     */
    private fun f(
        id: String, label: String, type: FieldType,
        required: Boolean = false, model: String? = null,
        options: List<Pair<String, String>> = emptyList(),
        readOnly: Boolean = false,
        defaultMine: Boolean = false, noteField: Boolean = false,
        constraint: String? = null, ex: ((Extraction) -> Any?)? = null
    ) = FieldSpec(id, label, type, required, model, options, readOnly, defaultMine, noteField, constraint, ex)

    /** Registry of runtime custom models (thread-safe). */
    @Volatile var customModels: List<ModelInfo> = emptyList()
        /**
         * Only loadCustomModels assigns this, and it always assigns a freshly built list rather
         * than changing the current one.
         */
        private set

    /**
     * Parses and validates a user-defined models JSON string into the
     * runtime registry. Invalid JSON yields an empty list; every entry is
     * validated, invalid entries and unknown types are skipped, and counts
     * are capped.
     *
     * Expected shape (a JSON array):
     * [ { "id":"prop", "label":"Property", "model":"real.estate.property",
     *     "titleKey":"name", "notesField":"name",
     *     "fields":[ { "key":"name", "label":"Property name", "type":"char", "required":true },
     *                { "key":"project_id", "label":"Project", "type":"m2o", "relation":"project.project" },
     *                { "key":"priority", "label":"Priority", "type":"select",
     *                  "options":[["1","Low"],["2","High"]] }
     *     ] } ]
     * Field `type`: char, textarea, email, tel, url, number, select, m2o, date, checkbox.
     */
    fun loadCustomModels(json: String?) {
        // Ids of the built-in and system models, which custom entries may not reuse.
        val knownIds = builtInModels.map { it.id } + systemModels.map { it.id }
        val out = mutableListOf<ModelInfo>()
        val warnings = mutableListOf<String>()
        // A null or blank input clears the registry, so an earlier load does not survive an empty
        // one.
        if (json.isNullOrBlank()) { customModels = out; return }
        // JSONArray rejects anything that is not a top-level array, for example a single object,
        // and that also clears the registry.
        val arr = try { JSONArray(json.trim()) } catch (e: Exception) {
            warnings += "The custom models list is not valid JSON (expected a list)."
            customModels = out; return
        }
        // Built-in and system ids can't be taken by a custom model.
        val usedIds = HashSet(knownIds)
        // The label lets the field checks stop the scan of one entry and move on to the next.
        outer@ for (i in 0 until arr.length()) {
            // At most 20 models are accepted; entries after the twentieth accepted one are not
            // read.
            if (out.size >= 20) { warnings += "Only the first 20 custom models are used."; break }
            val o = arr.optJSONObject(i)
            if (o == null) { warnings += "Entry ${i + 1}: not an object."; continue }
            // Messages include the 1-based entry position and the raw id so the user can find the
            // entry.
            fun reject(reason: String) { warnings += "Entry ${i + 1} (${o.optString("id")}): $reason"; }
            val id = o.optString("id"); val model = o.optString("model")
            // The id pattern is checked before the uniqueness check, so an invalid id never enters
            // usedIds.
            if (!ValidationPatterns.keyPattern.matches(id)) {
                warnings += "Entry ${i + 1}: id must be 2-32 characters a-z 0-9 _ -."; continue
            }
            // add returns false when the id is already present, so a built-in id such as "lead" or
            // a repeated custom id is rejected. An id is claimed as soon as it gets here, even if
            // the entry fails a later check.
            if (!usedIds.add(id)) { warnings += "Entry ${i + 1}: id '$id' is already used."; continue }
            // The model must look like a dotted technical name before the reserved-prefix check
            // runs.
            if (!ValidationPatterns.dottedNamePattern.matches(model)) {
                reject("'$model' is not a model name like res.partner.category."); continue
            }
            // A custom model must never target a system/dangerous model.
            if (ValidationPatterns.reservedPrefixes.any {
                    // Each reserved prefix p blocks both the name p (with any trailing dot
                    // removed) and every name under "p." so a prefix given with or without a
                    // trailing dot blocks the same set of models.
                    model == it.trimEnd('.') || model.startsWith(if (it.endsWith(".")) it else "$it.")
                }) {
                reject("model $model is a system model and is not allowed."); continue
            }
            // An entry with no "fields" array, or an empty one, is rejected.
            val fa = o.optJSONArray("fields")
            if (fa == null || fa.length() == 0) { reject("no fields."); continue }
            var bad: String? = null
            val fields = mutableListOf<FieldSpec>()
            val seen = mutableSetOf<String>()
            // Only the first 40 field entries are read; non-object entries among them are skipped
            // without a message.
            for (k in 0 until minOf(fa.length(), 40)) {
                val fo = fa.optJSONObject(k) ?: continue
                val key = fo.optString("key")
                // The first invalid or repeated key sets bad and stops this entry's field loop,
                // which rejects the whole model below.
                if (!ValidationPatterns.identifierPattern.matches(key)) { bad = "field ${k + 1}: key '$key' is not a valid Odoo field name."; break }
                if (!seen.add(key)) { bad = "field '$key' is listed twice."; break }
                // A field without "type" defaults to char; an unknown type sets bad, and the break
                // leaves the field loop.
                val ft = when (fo.optString("type", "char")) {
                    "number" -> FieldType.NUMBER; "textarea" -> FieldType.TEXT; "select" -> FieldType.SELECT
                    "m2o" -> FieldType.M2O; "tel" -> FieldType.PHONE; "url" -> FieldType.URL
                    "char" -> FieldType.CHAR; "date" -> FieldType.DATE; "email" -> FieldType.EMAIL
                    "checkbox" -> FieldType.CHECK
                    else -> { bad = "field '$key': unknown type '${fo.optString("type")}'."; break }
                }
                var relation: String? = null
                if (ft == FieldType.M2O) {
                    // A relation that does not match the dotted-name pattern is treated as
                    // missing, so every custom m2o field has a usable relation model.
                    relation = fo.optString("relation"); if (!ValidationPatterns.dottedNamePattern.matches(relation)) relation = null
                    if (relation == null) { bad = "field '$key': relation model is missing or invalid."; break }
                }
                val opts = mutableListOf<Pair<String, String>>()
                // Only select fields read options, and other types get an empty list.
                if (ft == FieldType.SELECT) {
                    val oa = fo.optJSONArray("options")
                    if (oa == null || oa.length() == 0) { bad = "field '$key': a select needs options."; break }
                    // Up to 100 options are read. An array item gives value and label, and an
                    // empty label reuses the value, so ["1","Low"] becomes "1" to "Low" and ["2"]
                    // becomes "2" to "2". A plain item such as "x" becomes "x" to "x".
                    for (j in 0 until minOf(oa.length(), 100)) {
                        val item = oa.opt(j)
                        if (item is JSONArray) opts += item.optString(0) to item.optString(1).ifEmpty { item.optString(0) }
                        else opts += item.toString() to item.toString()
                    }
                }
                // A blank label falls back to the key. A field is marked as the note field when
                // its key equals the entry's "notesField".
                fields += f(key, fo.optString("label").ifBlank { key }, ft,
                    model = relation, required = fo.optBoolean("required", false),
                    options = opts, noteField = key == o.optString("notesField"))
            }
            // Any single bad field drops the whole model, so a custom model is never registered
            // with only some of its fields.
            if (bad != null) { reject(bad); continue }
            // Reachable when every field entry was a non-object and skipped.
            if (fields.isEmpty()) { reject("no usable fields."); continue }
            // titleKey must name one of the accepted fields. Otherwise the first field is the
            // title: a titleKey of "title" on fields [name, city] gives "name".
            val titleKey = o.optString("titleKey").let { tk -> fields.firstOrNull { it.id == tk }?.id }
                ?: fields[0].id
            // A blank label falls back to the model name. noteField is the first field marked as
            // the note field, or null when none is marked. Custom models always use
            // ActionType.CREATE.
            out += ModelInfo(
                id = id, title = o.optString("label").ifBlank { model }, category = "Custom",
                model = model, action = ActionType.CREATE,
                noteField = fields.firstOrNull { x -> x.noteField }?.id,
                titleField = titleKey, fields = fields, custom = true
            )
        }
        // The list is published only after all entries have been checked, so readers see the old
        // list or the complete new one.
        customModels = out
    }

    /**
     * Exposed as a plain static field to Java callers.
     */
    @JvmField
    val leadModel = ModelInfo(
        id = "lead", title = "Lead", action = ActionType.CREATE, model = "crm.lead",
        category = "CRM", noteField = "description", titleField = "name",
        fields = listOf(
            f("name", "Lead title", FieldType.CHAR, required = true) { resolveTitle(it) },
            f("contact_name", "Contact name", FieldType.CHAR) { it.name },
            f("partner_name", "Company name", FieldType.CHAR) { it.company },
            f("email_from", "Email", FieldType.EMAIL) { it.firstEmail() },
            f("phone", "Phone", FieldType.PHONE) { it.firstPhone() },
            f("website", "Website", FieldType.URL, readOnly = true) { it.website },
            f("type", "Type", FieldType.SELECT, options = listOf(
                "" to "Odoo default", "lead" to "Lead", "opportunity" to "Opportunity")),
            f("priority", "Priority", FieldType.SELECT, options = leadPriority) { "0" },
            f("team_id", "Sales team", FieldType.M2O, model = "crm.team"),
            f("user_id", "Salesperson", FieldType.M2O, model = "res.users", defaultMine = true),
            f("source_id", "Source", FieldType.M2O, model = "utm.source", readOnly = true),
            f("medium_id", "Medium", FieldType.M2O, model = "utm.medium", readOnly = true),
            f("campaign_id", "Campaign", FieldType.M2O, model = "utm.campaign", readOnly = true),
            f("description", "Notes / requirement", FieldType.TEXT, noteField = true) { captureNote(it) }
        ),
        categoryRules = listOf(
            CatField("email_from", match = 12) { it.firstEmail() },
            CatField("phone", match = 4) { it.firstPhone() },
            CatField("mobile", match = 4) { it.secondPhone() },
            CatField("partner_name", match = 12) { it.company },
            CatField("name", match = 12) { resolveTitle(it) }
        ),
        categoryAnchors = listOf("email_from", "phone", "partner_name"),
        duplicateFields = listOf("name", "contact_name", "phone", "description")
    )

    /**
     * parent_id carries an Odoo domain that limits the choices to partners marked as companies.
     */
    val contactModel = ModelInfo(
        id = "contact", title = "Contact", action = ActionType.CREATE, model = "res.partner",
        category = "Contacts", noteField = "comment", titleField = "name",
        fields = listOf(
            f("name", "Name", FieldType.CHAR, required = true) { resolveTitle(it) },
            f("is_company", "This is a company", FieldType.CHECK),
            f("parent_id", "Company", FieldType.M2O, model = "res.partner", constraint = "[[\"is_company\",\"=\",true]]"),
            f("function", "Job title", FieldType.CHAR) { it.jobTitle },
            f("email", "Email", FieldType.EMAIL) { it.firstEmail() },
            f("phone", "Phone", FieldType.PHONE) { it.firstPhone() },
            f("mobile", "Mobile", FieldType.PHONE, readOnly = true),
            f("website", "Website", FieldType.URL, readOnly = true) { it.website },
            f("street", "Street", FieldType.CHAR, readOnly = true),
            f("city", "City", FieldType.CHAR, readOnly = true),
            f("zip", "ZIP", FieldType.CHAR, readOnly = true),
            f("comment", "Notes", FieldType.TEXT, noteField = true) { captureNote(it) }
        ),
        categoryRules = listOf(
            CatField("email", match = 12) { it.firstEmail() },
            CatField("phone", match = 4) { it.firstPhone() },
            CatField("mobile", match = 4) { it.secondPhone() },
            CatField("name", match = 12) { it.name }
        ),
        categoryAnchors = listOf("email", "phone"),
        duplicateFields = listOf("name", "phone", "email", "comment")
    )

    /**
     * Two required fields: the candidate's name comes from the extracted person name, and the
     * subject from the capture title. The LinkedIn field takes the first extracted URL containing
     * linkedin.com and is empty when there is none.
     */
    val applicantModel = ModelInfo(
        id = "applicant", title = "Applicant", action = ActionType.CREATE,
        model = "hr.applicant", category = "Recruitment", noteField = "description", titleField = "name",
        fields = listOf(
            f("partner_name", "Candidate's name", FieldType.CHAR, required = true) { it.name },
            f("name", "Application subject", FieldType.CHAR, required = true) { resolveTitle(it) },
            f("email_from", "Email", FieldType.EMAIL) { it.firstEmail() },
            f("partner_phone", "Phone", FieldType.PHONE) { it.firstPhone() },
            f("job_id", "Job position", FieldType.M2O, model = "hr.job"),
            f("department_id", "Department", FieldType.M2O, model = "hr.department", readOnly = true),
            f("user_id", "Recruiter", FieldType.M2O, model = "res.users", readOnly = true),
            f("source_id", "Source", FieldType.M2O, model = "utm.source", readOnly = true),
            f("linkedin_profile", "LinkedIn profile", FieldType.URL, readOnly = true) { it.urls.firstOrNull { u -> u.contains("linkedin.com", ignoreCase = true) }.orEmpty() },
            f("description", "Notes", FieldType.TEXT, noteField = true) { captureNote(it) }
        ),
        categoryRules = listOf(
            CatField("email_from", match = 12) { it.firstEmail() },
            CatField("partner_name", match = 12) { it.name }
        ),
        categoryAnchors = listOf("email_from", "partner_name", "job_id"),
        duplicateFields = listOf("partner_name", "partner_phone", "job_id", "description")
    )

    /**
     * Assignees is a many-to-many to users that starts with the current user, and the deadline
     * starts at LeadExtractor's suggested start.
     */
    val taskModel = ModelInfo(
        id = "task", title = "Task", action = ActionType.CREATE, model = "project.task",
        category = "Project", noteField = "description", titleField = "name",
        fields = listOf(
            f("name", "Task title", FieldType.CHAR, required = true) { resolveTitle(it) },
            f("project_id", "Project", FieldType.M2O, model = "project.project"),
            f("user_ids", "Assignees", FieldType.M2M, model = "res.users", defaultMine = true),
            f("date_deadline", "Deadline", FieldType.DATETIME) { LeadExtractor.suggestedStart(it) },
            f("priority", "Priority", FieldType.SELECT, options = lowHigh) { "0" },
            f("partner_id", "Customer", FieldType.M2O, model = "res.partner", readOnly = true),
            f("description", "Description", FieldType.TEXT, noteField = true) { captureNote(it) }
        ),
        categoryRules = listOf(CatField("name", match = 12) { it.title }),
        categoryAnchors = listOf("project_id"),
        duplicateFields = listOf("name", "project_id", "date_deadline", "description")
    )

    /** Project To-Do — a project.task that needs the project_todo module. */
    val todoModel = ModelInfo(
        id = "todo", title = "To-Do", action = ActionType.CREATE, model = "project.task",
        category = "To-Do (project_todo)", noteField = "description", titleField = "name",
        fields = listOf(
            f("name", "To-Do title", FieldType.CHAR, required = true) { resolveTitle(it) },
            f("user_ids", "Assignees", FieldType.M2M, model = "res.users", defaultMine = true),
            f("date_deadline", "Deadline", FieldType.DATETIME) { LeadExtractor.suggestedStart(it) },
            f("priority", "Priority", FieldType.SELECT, options = lowHigh) { "0" },
            f("description", "Notes", FieldType.TEXT, noteField = true) { it.text }
        ),
        additionalPayload = listOf("project_todo")
    )

    /**
     * _duration starts with "_", so buildValues never sends it; only start and stop reach Odoo.
     * stop starts one hour after the suggested start.
     */
    val meetingModel = ModelInfo(
        id = "meeting", title = "Meeting", action = ActionType.CREATE, model = "calendar.event",
        category = "Calendar", noteField = "description", titleField = "name",
        fields = listOf(
            f("name", "Meeting title", FieldType.CHAR, required = true) { resolveTitle(it) },
            f("start", "Start", FieldType.DATETIME, required = true) { LeadExtractor.suggestedStart(it) },
            f("_duration", "Length", FieldType.SELECT, options = EndTimeOptions.getOptions() as List<Pair<String, String>>) { "60" },
            f("stop", "End", FieldType.DATETIME, required = true, readOnly = true) { LeadExtractor.suggestedStart(it).plusHours(1) },
            f("allday", "All day", FieldType.CHECK),
            f("partner_ids", "Attendees", FieldType.M2M, model = "res.partner"),
            f("location", "Location", FieldType.CHAR, readOnly = true),
            f("videocall_location", "Meeting URL", FieldType.URL, readOnly = true) { ValueMapper(1)(it) },
            f("description", "Description", FieldType.TEXT, noteField = true) { captureNote(it) }
        ),
        duplicateFields = listOf("name", "start", "partner_ids", "description")
    )

    /** A follow-up ACTIVITY or reminder on any record (`mail.activity`). */
    val activityModel = ModelInfo(
        id = "activity", title = "Follow-up", action = ActionType.CREATE, model = "mail.activity",
        category = "Discuss", noteField = "note", titleField = "summary",
        fields = listOf(
            f("_target", "Related record", FieldType.RECORD_REF, required = true),
            f("activity_type_id", "Activity type", FieldType.M2O, model = "mail.activity.type"),
            f("summary", "Summary", FieldType.CHAR, required = true) { resolveTitle(it) },
            f("date_deadline", "Due date", FieldType.DATE, required = true) { LeadExtractor.suggestedStart(it).toLocalDate() },
            f("user_id", "Assigned to", FieldType.M2O, model = "res.users", defaultMine = true),
            f("note", "Notes", FieldType.TEXT, noteField = true) { captureNote(it) }
        )
    )

    /**
     * With model null and ActionType.NOTE, the typed record comes from the _target reference, and
     * the body is the raw capture text, not captureNote.
     */
    val noteModel = ModelInfo(
        id = "note", title = "Note", action = ActionType.NOTE, model = null, category = "Discuss",
        noteField = "body", titleField = null,
        fields = listOf(
            f("_target", "Existing record", FieldType.RECORD_REF, required = true),
            f("body", "Note", FieldType.TEXT, required = true, noteField = true) { it.text }
        )
    )

    /** Manual fallback: attach a captured file/screenshot to an EXISTING record. */
    val attachModel = ModelInfo(
        id = "attach", title = "Attach file to existing record", action = ActionType.ATTACH, model = "ir.attachment",
        category = "Core", noteField = null, titleField = null,
        fields = listOf(
            f("_target", "Existing record", FieldType.RECORD_REF, required = true),
            f("_desc", "Description", FieldType.TEXT) { it.text }
        )
    )

    /**
     * All day starts as true only when the capture has a date but no time.
     */
    val calendarModel = ModelInfo(
        id = "calendar", title = "Calendar", action = ActionType.CALENDAR, model = null,
        category = "Google Calendar", noteField = null, titleField = null,
        fields = listOf(
            f("title", "Title", FieldType.CHAR, required = true) { resolveTitle(it) },
            f("start", "Start", FieldType.DATETIME, required = true) { LeadExtractor.suggestedStart(it) },
            f("stop", "End", FieldType.DATETIME, required = true) { LeadExtractor.suggestedStart(it).plusHours(1) },
            f("allday", "All day", FieldType.CHECK) { it.date != null && it.time == null },
            f("location", "Location", FieldType.CHAR, readOnly = true),
            f("description", "Notes", FieldType.TEXT, noteField = true) { captureNote(it) }
        )
    )

    /**
     * The customer name and email fields are prefilled from the capture but read-only, while
     * partner_id must be picked.
     */
    val ticketModel = ModelInfo(
        id = "ticket", title = "Ticket", action = ActionType.CREATE, model = "helpdesk.ticket",
        category = "Helpdesk", noteField = "description", titleField = "name",
        fields = listOf(
            f("name", "Subject", FieldType.CHAR, required = true) { resolveTitle(it) },
            f("partner_id", "Customer", FieldType.M2O, model = "res.partner"),
            f("partner_name", "Customer name", FieldType.CHAR, readOnly = true) { it.name },
            f("partner_email", "Customer email", FieldType.EMAIL, readOnly = true) { it.firstEmail() },
            f("team_id", "Helpdesk team", FieldType.M2O, model = "helpdesk.team"),
            f("priority", "Priority", FieldType.SELECT, options = leadPriorityLong) { "0" },
            f("ticket_type_id", "Ticket type", FieldType.M2O, model = "helpdesk.ticket.type", readOnly = true),
            f("description", "Description", FieldType.TEXT, noteField = true) { captureNote(it) }
        ),
        categoryRules = listOf(CatField("partner_email", match = 12) { it.firstEmail() }),
        categoryAnchors = listOf("partner_email"),
        duplicateFields = listOf("name", "partner_id", "priority", "description")
    )

    /**
     * Ten models in the order they are listed. attachModel is left out and is only found through
     * findModel.
     */
    val builtInModels = listOf(
        leadModel, contactModel, applicantModel, taskModel, ticketModel,
        activityModel, todoModel, meetingModel, noteModel, calendarModel
    )

    /** Fixed system models (not user-configurable, never overwritten). */
    private val systemModels = listOf(attachModel)

    /**
     * Built-ins, registered custom models and the models the active workspace
     * provides; put in the workspace's order when it has a custom one.
     */
    @JvmStatic
    fun allModels(): List<ModelInfo> {
        // Custom models come after the built-ins, and workspace models are appended after both.
        val local = builtInModels + customModels
        // With no active holder there are no workspace models and no custom ordering.
        val holder = ActivityHolder.instance
        val remote: List<ModelInfo>? = if (holder != null) {
            // The snapshot object is compared by identity below, so a new snapshot instance
            // invalidates the cache.
            val snapshot = (holder.settings.cache as SnapshotCache).snapshot()
            val state = holder.workspaceState()
            // When there is no custom order and the catalog is empty, no workspace models are
            // added and the cache is left untouched.
            if (!state.customOrder && holder.catalog.isEmpty()) {
                emptyList()
            } else if (holder.cachedState === state && holder.cachedSnapshot === snapshot &&
                holder.cachedRevision == holder.revision) {
                holder.cachedModels
            } else {
                // Rebuild the cache: shortcut targets first, then catalog entries.
                val found = LinkedHashMap<String, ModelInfo>()
                // Shortcut targets go first and keep shortcut order. Built-in ids are skipped so
                // they are not listed twice, and shortcuts whose action cannot be found are
                // skipped.
                for (shortcut in holder.shortcuts(true)) {
                    val key = shortcut.modelId ?: continue
                    if (builtInModels.any { it.id == key }) continue
                    if (found.containsKey(key)) continue
                    holder.findAction(key)?.let { found[key] = it }
                }
                // Catalog entries fill in after the shortcuts; an entry whose key is already
                // present or matches a built-in id is skipped.
                for (entry in holder.catalog.values) {
                    val key = entry.modelKey()
                    if (found.containsKey(key)) continue
                    if (builtInModels.any { it.id == key }) continue
                    found[key] = SubjectResolver.fromEntry(entry)
                }
                // The state, snapshot and revision used for this build are stored with the result
                // so the next call can tell whether it is still current.
                holder.cachedModels = found.values.toList()
                holder.cachedState = state
                holder.cachedSnapshot = snapshot
                holder.cachedRevision = holder.revision
                holder.cachedModels
            }
        } else null
        var result = local + (remote ?: emptyList())
        val ordering = ActivityHolder.instance
        // With a custom order, models named by shortcuts come first in shortcut order and the rest
        // keep their order. For shortcuts [task, lead] and models [lead, contact, task], the
        // result is [task, lead, contact].
        if (ordering != null && ordering.workspaceState().customOrder) {
            val order = ordering.shortcuts(true).mapNotNull { it.modelId }.distinct()
            // If several models share an id, the map keeps the last one for the ordered part, and
            // rest drops every model with that id.
            val byId = result.associateBy { it.id }
            val ordered = order.mapNotNull { byId[it] }
            val rest = result.filter { it.id !in order }
            result = ordered + rest
        }
        return result
    }

    /** True when a form value counts as empty (omit / skip). */
    fun isBlankValue(v: Any?): Boolean = when (v) {
        // false counts as blank, so an unticked checkbox is treated like an empty field. Numbers
        // and other objects are never blank.
        null -> true
        is String -> v.isBlank()
        is List<*> -> v.isEmpty()
        is Boolean -> !v
        else -> false
    }

    /** The capture's heading, else its first non-blank line (clipped to 80). */
    fun resolveTitle(f: Extraction): String {
        // For a blank title and text "\n  Call back Sam  \nmore", the result is "Call back Sam":
        // the first non-blank line, trimmed and passed through Formats.clip with 80.
        if (f.title.isNotEmpty()) return f.title
        return f.text.lines().firstOrNull { it.isNotBlank() }
            ?.let { Formats.clip(80, it.trim()) }.orEmpty()
    }

    /** The record type with this key (see [findModel]). */
    fun byKey(key: String): ModelInfo = findModel(key)

    /** Every record type (see [allModels]). */
    fun all(): List<ModelInfo> = allModels()

    /** The default record type. */
    val defaultType: ModelInfo get() = leadModel

    /**
     * Finds a model by id: built-in, custom and workspace models, then system
     * ones, the workspace's actions and generated "g:" models; falls back to
     * the lead model.
     */
    fun findModel(id: String): ModelInfo {
        // allModels is rebuilt or revalidated on each call, so a lookup pays for the workspace
        // merge.
        allModels().firstOrNull { it.id == id }?.let { return it }
        // System models are only reachable here, never through allModels.
        systemModels.firstOrNull { it.id == id }?.let { return it }
        ActivityHolder.instance?.findAction(id)?.let { return it }
        // An id such as "g:crm.stage#x" is generated from the model name after "g:" and before any
        // "#". An id of just "g:" gives a null spec and falls through to the lead model.
        if (id.substringBefore('#', id).startsWith("g:")) {
            val spec = id.substringBefore('#', id).takeIf { it.startsWith("g:") }
                ?.removePrefix("g:")?.ifEmpty { null }
            if (spec != null) {
                val base = SubjectResolver.fromModelName(spec)
                // A "#" suffix keeps the generated model under the full id.
                return if (id.substringAfter('#', "").isNotEmpty()) {
                    // For "g:crm.stage#x" the generated model is wrapped under the full id
                    // "g:crm.stage#x", so a later lookup by that id finds a model with the same
                    // id.
                    SubjectResolver.withShortcut(base, id, base.label, base.quickCreate)
                } else base
            }
        }
        // Unknown ids never fail: they resolve to the lead model.
        return leadModel
    }

    /** Capture note body for the description/body field. */
    fun captureNote(f: Extraction): String {
        // The time is the current local time in US-English month format, for example day-Mon-year
        // hours:minutes.
        val ts = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US).format(Date())
        // An AI note, when present, comes before the raw text with a blank line between them.
        val base = if (f.aiNote.isNotEmpty()) "${f.aiNote}\n\n${f.text}" else f.text
        // This clipped body is returned whenever no structured note is built below.
        val body = Formats.clip(5000, base)
        // Until LoadingFlags reports ready, or when the capture has no text, the structured note
        // is skipped.
        if (!LoadingFlags.isReady || f.text.isBlank()) return body
        // The package name and the app label are matched together, so either one can identify the
        // app.
        val norm = "${f.packageName} ${f.appLabel}"
        // The first branch that matches wins, so order matters. A messaging app showing "Type a
        // message" is CHAT even if the text also has From: and Subject: lines.
        val kind = when {
            AppPatterns.messagingPattern.containsMatchIn(norm) &&
                Regex("(?i)type a message|^message$", RegexOption.MULTILINE).containsMatchIn(f.text) -> ContentKind.CHAT
            // Two or more lines that begin with From: or Subject: are enough for EMAIL, even
            // without an email app.
            AppPatterns.emailPattern.containsMatchIn(norm) || Regex("(?im)^(from|subject)\\s*:").findAll(f.text).count() >= 2 -> ContentKind.EMAIL
            // A promotional phrase alone is not enough: the social pattern must also match the app
            // or the text.
            Regex("(?i)\\bsponsored\\b|\\bpromoted\\b|\\blearn more\\b|\\bshop now\\b|\\bsend message\\b").containsMatchIn(f.text) && AppPatterns.socialPattern.containsMatchIn("$norm ${f.text}") -> ContentKind.LISTING
            // Text such as "1,204 followers" marks a PROFILE even outside a social app.
            AppPatterns.socialPattern.containsMatchIn(norm) || Regex("(?i)\\b\\d[\\d,.]*\\s*(followers|following|connections)\\b").containsMatchIn(f.text) -> ContentKind.PROFILE
            // Only the package name is checked for the dialer, not the app label.
            AppPatterns.dialerPattern.containsMatchIn(f.packageName) && Regex("(?i)incoming|outgoing|missed|call log|recents").containsMatchIn(f.text) -> ContentKind.CALL_LOG
            // Text with a URL counts as WEB only when it has fewer than 60 lines and there is a
            // package name.
            AppPatterns.browserPattern.containsMatchIn(norm) || (Regex("(?i)https?://").containsMatchIn(f.text) && f.text.lines().size < 60 && f.packageName.length > 0) -> ContentKind.WEB
            // A price-like amount with a currency marker, or a number followed by kw, counts as a
            // listing only if the text also mentions call or contact.
            Regex("(?i)\\b(price|rs\\.?|inr|\\u20b9)\\s*[\\d,]+|\\b\\d+\\s*kw\\b").containsMatchIn(f.text) &&
                Regex("(?i)\\bcall\\b|\\bcontact\\b").containsMatchIn(f.text) -> ContentKind.LISTING
            else -> ContentKind.OTHER
        }
        // Who needs a name, a company or a city, and What needs a title; when both are missing,
        // the plain body is kept.
        val hasWho = listOf(f.name, f.company, f.address.city).any { it.isNotBlank() }
        var title = f.title
        when (kind) {
            // For listings, the title becomes the first trimmed line longer than 15 characters
            // that has no promotional phrase, replacing the extracted title.
            ContentKind.LISTING -> {
                f.text.lines().map { it.trim() }
                    .firstOrNull { it.length > 15 && !Regex("(?i)sponsored|learn more|send message").containsMatchIn(it) }
                    ?.let { title = it }
            }
            // For emails, a non-empty Subject: line replaces the title; an empty subject keeps the
            // extracted one.
            ContentKind.EMAIL -> {
                Regex("(?im)^subject\\s*:\\s*(.+)$").find(f.text)?.groupValues?.get(1)?.trim()
                    ?.ifEmpty { null }?.let { title = it }
            }
            else -> {}
        }
        if (!hasWho && title.isBlank()) return body
        // Generic screen-capture labels are dropped so the source line does not repeat them.
        var app = f.appLabel.trim().takeUnless {
            it.isEmpty() || it.equals("Screen", ignoreCase = true) || it.equals("Screen capture", ignoreCase = true)
        } ?: ""
        // With an app label A and a recognised kind, the source reads "A <kind label> screen";
        // with no label it is just the kind label.
        if (kind != ContentKind.OTHER) app = "$app ${kind.label}".trim()
        val note = StringBuilder("Source: ")
        note.append(if (app.isNotBlank()) "${app.trim()} screen" else "Screen")
        note.append(", captured ")
        note.append(ts)
        // For example, name "Sam" and city "Pune" with no company give "Who: Sam, Pune".
        val who = listOf(f.name, f.company, f.address.city).filter { it.isNotBlank() }.joinToString(", ")
        if (who.isNotEmpty()) {
            note.append("\nWho: ")
            note.append(who)
        }
        if (title.isNotBlank()) {
            note.append("\nWhat: ")
            note.append(title.trim())
        }
        // Quoted excerpts, capped at 1500 characters.
        val excerpts = StringBuilder()
        // The list holds a single entry, the whole clipped text, so the loop runs at most once.
        // The 3 counts the two quote marks and the newline, so the text is clipped to 1497
        // characters to leave room for them.
        for (line in listOf(Formats.clip(1497, f.text)).map { it.trim() }.filter { it.isNotEmpty() }) {
            // When the clipped text plus two quote marks and a newline would pass 1500 characters,
            // only an ellipsis is written instead of the quote.
            if (line.length + excerpts.length + 3 > 1500) {
                excerpts.append("\u2026")
                break
            }
            excerpts.append("\u201c")
            excerpts.append(line)
            excerpts.append("\u201d\n")
        }
        if (excerpts.isNotEmpty()) {
            note.append("\nExcerpts:\n")
            // trimEnd removes the newline after the closing quote.
            note.append(excerpts.toString().trimEnd())
        }
        // The structured note replaces the clipped body, so the capture text appears only as the
        // quoted excerpt; any AI note is placed first again.
        return (if (f.aiNote.isNotEmpty()) "${f.aiNote}\n\n" else "") + note.toString()
    }

    /**
     * Computes values for a model. Keys starting with "_" are skipped here.
     * Fields the Odoo record doesn't have are reported, not sent.
     */
    @Throws(JSONException::class)
    fun buildValues(
        t: ModelInfo, values: Map<String, Any?>, valid: JSONObject?, note: String?
    ): Pair<JSONObject, List<String>> {
        // A prepared NoteBundle under "_odoo_vals" bypasses the field specs, and its values are
        // sent as they are.
        val pending = values["_odoo_vals"] as? NoteBundle
        if (pending != null) {
            val noteKey = pending.name
            // In this path, the dropped list holds raw Odoo keys; in the field path below, it
            // holds field labels.
            val sv = pending.values
            // The record's keys that the model lacks are collected here.
            val dropped = mutableListOf<String>()
            val vals = JSONObject()
            val it = sv.keys()
            while (it.hasNext()) {
                val key = it.next()
                // A null valid means no field metadata, so nothing is filtered.
                if (valid != null && !valid.has(key)) { dropped += key; continue }
                vals.put(key, sv.get(key))
            }
            // The note goes under the bundle's name only when both exist and the record has that
            // field, and it overwrites a value under the same key.
            if (noteKey != null && note != null && (valid == null || valid.has(noteKey))) vals.put(noteKey, note)
            return vals to dropped
        }
        val vals = JSONObject(); val dropped = mutableListOf<String>()
        // Fields are processed in spec order, and each key is written at most once.
        for (ff in t.fields) {
            val k = ff.id
            val type = ff.type
            val lbl = ff.label
            // Form-only fields such as _target and _duration are never sent.
            if (k.startsWith("_")) continue
            if (valid != null && !valid.has(k)) {
                // Field not on the Odoo record — report it unless the form left it blank.
                if (!isBlankValue(values[k])) dropped += lbl
                continue
            }
            // The model's note field receives the given note text.
            if (ff.noteField && k == t.noteField) { if (note != null) vals.put(k, note); continue }
            val v = values[k]
            // Only a ticked checkbox is sent, as true; an unticked one is omitted and never sent
            // as false.
            if (type == FieldType.CHECK) { if (v == true) vals.put(k, true) }
            else if (isBlankValue(v)) continue
            else when (type) {
                FieldType.M2M -> {
                    @Suppress("UNCHECKED_CAST")
                    val ids = (v as List<IdNameRecord>).map { it.recordId }
                    // Uses Odoo's (6, 0, ids) replace command: ids [3, 7] become [[6, 0, [3, 7]]],
                    // which sets the relation to exactly those records.
                    vals.put(k, JSONArray().put(JSONArray().put(6).put(0).put(JSONArray(ids))))
                }
                // A many-to-one field is sent as the bare record id.
                FieldType.M2O -> vals.put(k, (v as IdNameRecord).recordId)
                FieldType.DATETIME -> {
                    // The form's local time is taken in the device zone and converted to UTC
                    // before formatting: 10:00 on a device at UTC+2 is sent as 08:00.
                    val z = (v as LocalDateTime).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                    vals.put(k, z.format(DraftUtils.DATE_TIME_FORMAT))
                }
                else -> {
                    // Every other value is sent as its trimmed string form.
                    val raw = v.toString().trim()
                    // The Odoo field type comes from the metadata; without metadata it is null and
                    // the string is sent unchanged.
                    val ttype = valid?.optJSONObject(k)?.optString("type")
                    // Coerce by the Odoo field type: never send a non-numeric string to a numeric field.
                    if (ttype == "integer" || ttype == "float" || ttype == "monetary") {
                        if (ttype == "integer") {
                            // "42" becomes 42, while "4.5" or "4,2" fails and is reported as not a
                            // whole number.
                            val n = raw.toLongOrNull()
                            // JSONObject.put returns the same object, so this check passes
                            // whenever parsing succeeded, and continue skips the report below.
                            if (n != null && vals.put(k, n.toLong()) != null) continue
                            dropped += "$lbl (not a whole number)"
                        } else {
                            // Commas are read as decimal points, so "3,5" becomes 3.5. NaN and
                            // infinities parse but are rejected as not finite, and so is an
                            // ambiguous "1,234.5".
                            val v2 = raw.replace(",", ".").toDoubleOrNull(); val fv = v2?.takeIf { it.isFinite() }
                            if (fv != null && vals.put(k, fv.toDouble()) != null) continue
                            dropped += "$lbl (not a number)"
                        }
                    } else vals.put(k, raw)
                }
            }
        }
        // Callers get the payload and the labels or keys that were left out, so they can warn the
        // user.
        return vals to dropped
    }

    /** The trimmed string value stored under [key], or "" when it isn't a string. */
    fun getStringValue(key: String, values: Map<String, Any?>): String =
        ((values[key] as? String) ?: "").trim()
}
