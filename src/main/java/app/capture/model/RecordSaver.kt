/*
 * Carries out one capture plan against an Odoo server as a series of resumable steps: the main
 * record, file uploads, the embedded screenshot, the log note and the follow-up activity. Each
 * step's status lives in stepStates, which is loaded from the PlanStore for this plan and written
 * back by saveState after every change. Before resending, most steps look for a record that
 * already carries their operation key from SaveHelper.buildTag, so a retried save does not create
 * duplicates. run() orders the steps by capture mode, running independent steps in parallel.
 * buildResult then turns the final states into items with record links.
 */
package app.capture.model

import app.capture.model.CaptureMode2 as CaptureMode
import app.capture.model.StepStatus.BLOCKED
import app.capture.model.StepStatus.DONE
import app.capture.model.StepStatus.FAILED
import app.capture.model.StepStatus.SENDING
import app.capture.model.StepStatus.UNKNOWN
import app.company.CompanyContext
import app.company.CompanyRepository
import app.company.CompanyPick
import app.company.CompanyRecordFilter
import app.domain.FieldRules
import outbox.DraftUtils as JsonUtils
import app.query.SearchSpec
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.net.URLConnection
import java.util.concurrent.Future

class RecordSaver(
    val client: OdooClient,
    internal val plan: CapturePlan,
    private val store: PlanStore,
    private val progress: (String) -> Unit,
) {
    private val target = plan.type
    private val mode = SaveHelper.resolveAction(plan)
    private val settings = plan.options
    private val targetRef = SaveHelper.findTarget(plan)
    /**
     * Keyed by step id; it survives across runs, so statuses such as SENDING or UNKNOWN left by an
     * interrupted attempt steer the next run.
     */
    private val stepStates: LinkedHashMap<String, ChoiceValue> = store.loadPlan(plan.planId)
    private val steps = SaveHelper.buildItems(plan)
    /**
     * stateLock serialises store writes from parallel steps; progressLock keeps progress callbacks
     * from overlapping.
     */
    private val stateLock = Any()
    private val progressLock = Any()

    /**
     * Built only when the plan holds screenshot bytes; the file name is stamped with the capture
     * time in the device's time zone.
     */
    private val screenshot: Attachment? = run {
        val bytes = plan.data ?: return@run null
        val ts = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .format(Instant.ofEpochMilli(plan.source.capturedAtMillis).atZone(ZoneId.systemDefault()))
        Attachment(
            "screenshot-$ts.jpg", "image/jpeg", bytes,
            "Screenshot captured by Odoo Quick Capture",
        )
    }

    /**
     * Set by dispatch or updateRecord during the main step. run() executes it later, alongside the
     * uploads, and then clears it.
     */
    @Volatile
    private var pendingAction: (() -> Unit)? = null
    /**
     * Maps a step id to the model and record id its upload should belong to; uploadAttachment
     * fills it and verifyAttachments drains it.
     */
    private val attachChecks: MutableMap<String, Pair<String, Int>> =
        Collections.synchronizedMap(mutableMapOf())
    /**
     * Note HTML sent with a newly created record, so embedScreenshot can skip reading the field
     * back.
     */
    @Volatile
    private var cachedNotes: String? = null
    /**
     * Model-id lookup started early in run(); scheduleFollowUp waits for it and ignores its
     * failure.
     */
    private var followUpFuture: Future<*>? = null

    init {
        // Creates an entry for every step up front, so lookups from parallel tasks find an
        // existing entry instead of inserting into the map.
        steps.forEach { stateFor(it.id) }
    }

    /**
     * Three parts joined by "|": database, server URL and user id; run() splits on that separator.
     */
    private fun sessionKey() = "${client.db}|${client.url}|${client.userId}"

    internal fun saveState() {
        synchronized(stateLock) {
            // A user id of 0 stores no identity, so a later run skips the session check.
            store.savePlan(plan.planId, if (client.userId != 0) sessionKey() else null, stepStates)
        }
    }

    fun run(): SaveSteps {
        // Reads the identity recorded for this plan while holding the store's monitor.
        val recorded = synchronized(store) {
            store.readAll().optJSONObject(plan.planId)
                ?.optString("_identity")?.takeIf { it.isNotEmpty() }
        }
        if (recorded != null) {
            val current = sessionKey()
            val a = recorded.split("|")
            val b = current.split("|")
            // The database and URL must match. A differing user id counts only when both ids are
            // non-zero, so "d|u|0" against "d|u|5" passes, but "d|u|4" against "d|u|5" throws.
            val changed = if (a.size >= 3 && b.size >= 3) {
                a[0] != b[0] || a[1] != b[1] ||
                    (a[2] != b[2] && a[2] != "0" && b[2] != "0")
            } else {
                // Falls back to an exact match when either key does not split into at least three
                // parts.
                recorded != current
            }
            if (changed) {
                throw ApiException(
                    "SESSION_CHANGED",
                    "Odoo is now connected as a different user or server than when this " +
                        "save started. Nothing was sent. Check the connection in the app.",
                    retryable = false,
                )
            }
        }
        val mainStep = steps.firstOrNull { it.id == "main" }
        val folderSteps = steps.filter { it.id == "embed" || it.id == "lognote" }
        // Every step other than main, embed and lognote, including the follow-up.
        val attachSteps = steps.filter { it.id != "main" && it.id != "embed" && it.id != "lognote" }

        val description = target.description

        // The id is only needed if the follow-up step will still run.
        if (steps.any { it.id == "follow" } && stateFor("follow").status != DONE) {
            // Looks up the model id ahead of the follow-up step.
            if (description != null) {
                followUpFuture = TaskRunner.submit { SaveHelper.getModelId(description, client) }
            }
        }

        when (mode) {
            // Attachments go first so postNote can include their ids; the note step runs after
            // them.
            CaptureMode.NOTE -> {
                runSteps(attachSteps, emptyList())
                verifyAttachments()
                mainStep?.let { runStep(it) }
            }
            CaptureMode.ATTACH -> {
                runSteps(attachSteps, emptyList())
                verifyAttachments()
            }
            else -> {
                // In the remaining modes, uploads and the log note need mainRecord(), so the main
                // step must finish first.
                if (mainStep != null) {
                    runStep(mainStep)
                    // If the main record failed, every unfinished step is marked BLOCKED and the
                    // run ends early, with nothing else sent.
                    if (stateFor("main").status != DONE) {
                        steps.filter { it.id != "main" }.forEach {
                            with(stateFor(it.id)) {
                                if (status != DONE) {
                                    status = BLOCKED
                                    error = "Not attempted because the main record was not saved."
                                }
                            }
                        }
                        saveState()
                        return buildResult()
                    }
                }
                // Wraps the post-save check so its failure is swallowed and the state is still
                // saved; it runs in parallel with the uploads.
                val finisher: (() -> Unit)? = pendingAction?.let { action ->
                    {
                        runCatching { action() }
                        saveState()
                    }
                }
                runSteps(attachSteps, listOfNotNull(finisher))
                pendingAction = null
                val verify: () -> Unit = { verifyAttachments() }
                // The embed and log-note steps wait on the screenshot upload, so they run after
                // the uploads; verification of the uploads runs beside them.
                runSteps(folderSteps, listOf(verify))
            }
        }
        saveState()
        return buildResult()
    }

    private fun runSteps(parallel: List<Choice>, finisher: List<() -> Unit>) {
        // Steps carrying a file (the screenshot or a categorised file) run one after another
        // inside a single task. Every other step gets its own task.
        val images = parallel.filter { it.id == "shot" || it.category != null }
        val files = parallel.filter { it.id != "shot" && it.category == null }
        val started = mutableListOf<() -> Unit>()
        if (images.isNotEmpty()) started.add { images.forEach { runStep(it) } }
        files.forEach { c -> started.add { runStep(c) } }
        started.addAll(finisher)
        TaskRunner.invokeAll(started, true)
    }

    private fun stateFor(id: String) = stepStates.getOrPut(id) { ChoiceValue() }

    private fun mainRecord(): Pair<String, Int>? {
        // Outside NEW mode, the target picked in the plan is the parent.
        if (mode != CaptureMode.NEW) return targetRef?.let { it.model to it.record.recordId }
        val state = stateFor("main")
        if (state.status != DONE) return null
        // targetId comes first because dispatch points it at the activity's parent. For an
        // activity, files therefore attach to the parent record rather than to the activity.
        if (state.targetId != 0) return state.targetModel to state.targetId
        if (state.recordId != 0 && state.recordModel.isNotEmpty()) {
            return state.recordModel to state.recordId
        }
        return null
    }

    private fun attachmentIds(): List<Int> {
        // Only steps that upload a file, whose record is a finished ir.attachment, count; at most
        // 12 ids are returned.
        val eligible = steps.filter { it.id == "shot" || it.category != null }
        return eligible.mapNotNull { c ->
            val s = stateFor(c.id)
            if (s.status == DONE && s.recordId != 0 && s.recordModel == "ir.attachment") {
                s.recordId
            } else {
                null
            }
        }.take(12)
    }

    fun verifyAttachments() {
        // Copies and clears under the map's lock, so concurrent calls never check the same entry
        // twice.
        val pending: Map<String, Pair<String, Int>> = synchronized(attachChecks) {
            val copy = attachChecks.toMap()
            attachChecks.clear()
            copy
        }
        if (pending.isEmpty()) return

        val ids = pending.keys.mapNotNull { key ->
            val s = stateFor(key)
            // Uploads that did not finish, or have no record id, are dropped without a check.
            if (s.status != DONE || s.recordId == 0) null else key to s.recordId
        }
        if (ids.isEmpty()) return

        try {
            // One read for all ids; a missing record counts as a mismatch.
            val records = client.read(
                "ir.attachment", ids.map { it.second }, listOf("res_model", "res_id"),
            )
            val byId = (0 until records.length()).mapNotNull { records.optJSONObject(it) }
                .associateBy { it.optInt("id") }
            for ((key, attachmentId) in ids) {
                val (expectedModel, expectedId) = pending.getValue(key)
                val actual = byId[attachmentId]
                val ok = actual != null &&
                    actual.optString("res_model") == expectedModel &&
                    actual.optInt("res_id") == expectedId
                stateFor(key).apply {
                    if (!ok) notes.add("Odoo did not attach the file to the expected record.")
                    verified = ok
                }
            }
        } catch (e: Exception) {
            // On a read failure each step gets a note, and its verified flag is left as it was.
            for ((key, _) in ids) {
                stateFor(key).notes.add("Attached, but could not verify: ${e.message}")
            }
        }
        saveState()
    }

    private fun findExisting(s: ChoiceValue, spec: SearchSpec, marker: String): Int? {
        // Only an attempt that may already have reached Odoo (SENDING or UNKNOWN) needs a search.
        // Otherwise the step is free to send.
        if (s.status != SENDING && s.status != UNKNOWN) {
            s.sent = true
            return null
        }
        return try {
            SaveHelper.findFirstRecordId(client, spec, marker)
        } catch (e: ApiException) {
            // Search failures become retryable, so runStep leaves the step UNKNOWN and the next
            // try searches again.
            throw ApiException(e.code, e.message ?: "", retryable = true)
        }.also { s.sent = true }
    }

    internal fun runStep(step: Choice) {
        val s = stateFor(step.id)
        // Finished steps are never redone, which makes run() safe to call again on the same plan.
        if (s.status == DONE) return
        val name = when (step.id) {
            "follow" -> "Scheduling follow-up…"
            "main" -> when (mode) {
                CaptureMode.NOTE -> "Adding the note…"
                CaptureMode.UPDATE -> "Updating ${target.label.lowercase(Locale.ROOT)}…"
                else -> "Saving ${target.label.lowercase(Locale.ROOT)}…"
            }
            "shot" -> "Attaching screenshot…"
            "embed" -> "Adding screenshot to the description…"
            "lognote" -> "Adding the log note…"
            else -> "Attaching ${step.category?.name ?: "file"}…"
        }
        synchronized(progressLock) { progress(name) }
        s.attempts++
        val wasRetry = s.status == SENDING || s.status == UNKNOWN
        s.sent = false
        try {
            when (step.id) {
                "follow" -> scheduleFollowUp(s)
                "main" -> when (mode) {
                    CaptureMode.NOTE -> postNote(s)
                    CaptureMode.UPDATE -> updateRecord(s)
                    else -> saveMain(s)
                }
                "embed" -> embedScreenshot(s)
                "lognote" -> postLogNote(s)
                else -> uploadAttachment(step, s)
            }
            // Only DONE clears the error, so a BLOCKED reason stays visible.
            if (s.status == DONE) { s.error = ""; s.errorCode = "" }
        } catch (e: ApiException) {
            // Retryable errors, and failures on a retry before its duplicate check finished, give
            // UNKNOWN; anything else gives FAILED. For example, a step left in SENDING whose
            // search times out becomes UNKNOWN, not FAILED.
            s.status = if (e.retryable || (wasRetry && !s.sent)) UNKNOWN else FAILED
            s.error = OdooErrors.userMessage(e.message, e.code)
            s.errorCode = e.code
        } catch (e: Exception) {
            s.status = if (wasRetry && !s.sent) UNKNOWN else FAILED
            s.error = OdooErrors.userMessage(e.message, "UNKNOWN")
            s.errorCode = "ERROR"
        }
        saveState()
    }

    private fun uploadAttachment(step: Choice, s: ChoiceValue) {
        val stepId = step.id
        val parent = mainRecord()
        if (parent == null) {
            block(s, "Waiting for the main record.")
            return
        }
        val (model, recordId) = parent
        // The step's own file, otherwise the screenshot; with neither, the step returns without
        // changing its status.
        val file = step.category ?: screenshot ?: return
        val fileName = file.name
        val operationKey = SaveHelper.buildTag(stepId, plan)
        // Looks among attachments on the same parent record for one whose description holds this
        // step's operation key.
        val spec = SearchSpec(
            2, "ir.attachment", "description",
            listOf(
                JsonUtils.array("res_model", "=", model),
                JsonUtils.array("res_id", "=", recordId),
            ),
        )
        s.targetModel = model
        s.targetId = recordId
        val existing = findExisting(s, spec, operationKey)
        if (existing != null) {
            s.recordId = existing
            s.recordModel = "ir.attachment"
            s.linked = true
            s.verified = true
            s.status = DONE
            return
        }
        // Saved before create, so a crash during the upload leaves SENDING and the next run
        // searches first.
        s.status = SENDING
        saveState()

        // Blank parts are dropped; the key always ends the description so the search can find it.
        val description = listOf(file.description, operationKey)
            .filter { !it.isBlank() }
            .joinToString("\n")
        // Declared type first, then a guess from the file name (for example "a.png" gives
        // image/png), then the generic binary type.
        val mimetype = file.contentType?.takeIf { it.isNotBlank() } ?: URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
        val values = JsonUtils.obj(
            "name" to fileName,
            "datas" to Base64.getEncoder().encodeToString(file.bytes),
            "mimetype" to mimetype,
            "res_model" to model,
            "res_id" to recordId,
            "description" to description,
        )
        s.recordId = client.create("ir.attachment", values)
        s.recordModel = "ir.attachment"
        s.status = DONE
        // Only fresh uploads are queued for verification; a found duplicate is marked verified at
        // once.
        attachChecks[stepId] = model to recordId
    }

    private fun dispatch(
        s: ChoiceValue,
        model: String,
        fields: JSONObject,
        operationKey: String,
        dedupSpec: SearchSpec?,
    ) {
        // For an activity type, the created record is an activity on the chosen parent, so the
        // step points at that parent and counts as verified.
        if (target.active) {
            val parent = targetRef!!
            s.targetModel = parent.model
            s.targetId = parent.record.recordId
            // Shows the model's label when one is known, else the raw model name.
            val label = OdooModels.modelLabels.firstOrNull { it.first == parent.model }?.second
                ?: parent.model
            s.notes.add("Activity scheduled on $label #${parent.record.recordId}")
            s.verified = true
            return
        }
        s.targetModel = model
        s.targetId = s.recordId
        saveState()
        // Checks later that the created record carries the operation key.
        pendingAction = {
            if (dedupSpec != null) {
                s.verified = SaveHelper.searchRecordIds(client, dedupSpec, operationKey).isNotEmpty()
            }
        }
    }

    private fun saveMain(s: ChoiceValue) {
        val model = target.description
            ?: throw ApiException("VALIDATION", "This type is not saved to Odoo.", retryable = false)
        val operationKey = SaveHelper.buildTag("main", plan)
        val fields = client.modelFields(model)
        s.recordModel = model
        // The notes field holds the operation key, so without one there is no way to search for an
        // earlier copy.
        val notesField = FieldRules.notesField(model, target.noteField) { fields.has(it) }
        val dedupSpec = notesField?.let { SearchSpec(2, model, it, emptyList()) }

        val sourceNote = plan.values[target.noteField ?: ""] as? String ?: ""
        val includeScreenshot = plan.data != null
        if (s.status == SENDING || s.status == UNKNOWN) {
            if (dedupSpec == null) {
                // Retryable, so the step stays UNKNOWN rather than risking a second record.
                throw ApiException("VERIFY_FAILED", "An earlier attempt may have created this record, and this type has no notes field to check. Look in Odoo before saving again.", retryable = true)
            }
            val existing = findExisting(s, dedupSpec, operationKey)
            // An earlier attempt did create the record: it is linked and reused instead of
            // creating another.
            if (existing != null) {
                s.recordId = existing
                s.linked = true
                s.status = DONE
                s.error = ""
                dispatch(s, model, fields, operationKey, dedupSpec)
                return
            }
        } else {
            // A first attempt has nothing to look up, so it may send straight away.
            s.sent = true
        }

        val notesIsHtml = if (notesField != null) {
            val type = fields.optJSONObject(notesField)?.optString("type")
            // A missing type is treated as HTML, as is having no notes field.
            type.isNullOrEmpty() || type == "html"
        } else {
            true
        }
        val noteHtml = SaveHelper.buildNoteBody(sourceNote, plan.source, includeScreenshot, operationKey, settings, notesIsHtml)

        val extra = plan.extra
        // Prepared values are filtered to fields this model has; keys starting with "_" are
        // internal and never sent. Unknown keys are reported, and the notes field is always
        // replaced by the built note.
        val (values, skipped) = if (extra != null) {
            val picked = JSONObject()
            val out = mutableListOf<String>()
            for (key in extra.keys()) {
                if (key.startsWith("_")) continue
                if (fields.has(key)) picked.put(key, extra.get(key)) else out.add(key)
            }
            if (notesField != null) picked.put(notesField, noteHtml)
            picked to out.distinct()
        } else {
            OdooModels.buildValues(target, plan.values, fields, noteHtml)
        }
        if (target.active) {
            val parent = targetRef!!
            // An activity record points at its parent through model id and record id.
            values.put("res_model_id", SaveHelper.getModelId(parent.model, client))
            values.put("res_id", parent.record.recordId)
        }
        val requested = plan.options.expectCompanyId
        // The company is filled in only when the plan names one, a company context is active, the
        // model has company_id, and the values do not already set it.
        if (requested != null && CompanyContext.isActive() &&
            fields.has("company_id") && !values.has("company_id")
        ) {
            // Contacts get the company only when the active account keeps contacts per company;
            // other models always get it.
            if (model == "res.partner") {
                val state = CompanyContext.activeState
                if (state != null) {
                    state.loadAccount()
                    if (state.selection?.contactsInCompany == true) {
                        values.put("company_id", requested)
                    }
                }
            } else {
                values.put("company_id", requested)
            }
        }
        checkCompanyAccess(values, fields)?.let { conflict ->
            throw ApiException("COMPANY_MISMATCH", conflict, retryable = false)
        }
        if (model == "hr.applicant") {
            val candidateNote = resolveCandidate(fields, values)
            if (candidateNote != null) s.notes.add(candidateNote)
        }

        // recordId is zeroed and SENDING saved before create, so an interrupted create is searched
        // for on the next run.
        s.status = SENDING
        s.recordId = 0
        saveState()

        s.recordId = client.create(model, values)
        s.status = DONE
        s.error = ""
        // Only HTML notes are cached, since embedScreenshot only appends to HTML fields.
        if (notesField != null && notesIsHtml) cachedNotes = noteHtml
        if (skipped.isNotEmpty()) {
            s.notes.add("Not available in this Odoo, skipped: " + skipped.joinToString(", "))
        }

        dispatch(s, model, fields, operationKey, dedupSpec)
    }

    /**
     * Links an applicant to a candidate, reusing one found by e-mail or
     * name, or creating it. Returns a note on what was done, or null
     * when there was nothing to link.
     */
    private fun resolveCandidate(fields: JSONObject, values: JSONObject): String? {
        val captured = plan.values
        // Nothing to do when the model has no candidate link or one was already chosen.
        if (!fields.has("candidate_id") || values.has("candidate_id")) return null

        var candidateModel = fields.optJSONObject("candidate_id")?.optString("relation") ?: ""
        // Falls back to hr.candidate when the field declares no relation.
        if (candidateModel.isBlank()) candidateModel = "hr.candidate"
        val candidateFields = client.modelFields(candidateModel)
        val name = FieldRules.capturedText(values, captured, "partner_name")
        val email = FieldRules.capturedText(values, captured, "email_from").takeIf { it.isNotEmpty() }
        val phone = FieldRules.capturedText(values, captured, "partner_phone").takeIf { it.isNotEmpty() }
        if (name.isEmpty() && email == null) {
            throw ApiException(
                "VALIDATION",
                "Odoo ${client.serverInfo.version?.major ?: ""} needs a candidate: enter the candidate's name or e-mail.",
                retryable = false,
            )
        }
        val domain = JSONArray()
        // E-mail is the preferred key, then name; "=ilike" matches case-insensitively without
        // wildcards.
        if (email != null && candidateFields.has("email_from")) {
            domain.put(JsonUtils.array("email_from", "=ilike", email))
        } else if (name.isNotEmpty() && candidateFields.has("partner_name")) {
            domain.put(JsonUtils.array("partner_name", "=ilike", name))
        }
        var candidateId = if (domain.length() > 0) {
            client.searchRead(
                candidateModel, domain, listOf("id"), 1,
                context = JsonUtils.obj("active_test" to false),
            ).optJSONObject(0)?.optInt("id") ?: 0
        } else {
            0
        }
        val reused = candidateId > 0
        if (!reused) {
            val candidate = JSONObject()
            // Without a name, the e-mail becomes the candidate's name.
            FieldRules.putIfField(candidateFields, candidate, "partner_name", if (name.isEmpty()) email else name)
            FieldRules.putIfField(candidateFields, candidate, "email_from", email)
            FieldRules.putIfField(candidateFields, candidate, "partner_phone", phone)
            // A boolean false read as text becomes "false" and is treated as empty.
            val linkedin = values.optString("linkedin_profile")
            FieldRules.putIfField(
                candidateFields, candidate, "linkedin_profile",
                if (linkedin == "false") null else linkedin,
            )
            if (candidateFields.has("user_id") && values.has("user_id")) {
                candidate.put("user_id", values.get("user_id"))
            }
            if (candidateFields.has("company_id") && values.has("company_id")) {
                candidate.put("company_id", values.get("company_id"))
            }
            candidateId = client.create(candidateModel, candidate)
        }
        values.put("candidate_id", candidateId)
        // Fields related through the candidate are set on the candidate instead.
        for (field in listOf("email_from", "partner_phone", "linkedin_profile")) {
            val related = fields.optJSONObject(field)?.optString("related") ?: ""
            // These values already live on the candidate, so they are removed from the applicant.
            if (related.startsWith("candidate_id.")) values.remove(field)
        }
        return if (reused) {
            "Used the existing candidate #$candidateId with this e-mail."
        } else {
            "Created candidate #$candidateId."
        }
    }

    /**
     * Returns a message when the record would be saved for a company the
     * user can no longer use, or would link records of other companies;
     * null when the save may go ahead.
     */
    private fun checkCompanyAccess(
        values: JSONObject,
        fields: JSONObject,
    ): String? {
        // Without an expected company or an active company list there is nothing to check.
        val target = plan.options.expectCompanyId ?: return null
        val companies = CompanyContext.activeCompanies ?: return null

        if (!companies.hasCompany(target)) {
            val label = companies.displayName(target).ifEmpty { "a company" }
            return "This was started for $label, which your Odoo user can no " +
                "longer use. Pick one of your companies and save again."
        }

        val linkedNames = HashMap<String, String>()
        // Names of linked records picked in the form, used to label conflicts without another
        // request.
        for (key in values.keys()) {
            (plan.values[key] as? IdNameRecord)?.let { linkedNames[key] = it.recordName }
        }
        val references = CompanyRecordFilter.collectCompanyRelations(values, fields, linkedNames)
        val conflicts = CompanyRecordFilter.filterByCompanyAccess(
            client, references, target, companies,
        )
        if (conflicts.isEmpty()) return null

        // Missing names are read with one request per model.
        val unresolved = conflicts.filter { it.pick.name.isBlank() }
        val names = mutableMapOf<Pair<String, Int>, String>()
        unresolved.groupBy { it.pick.model }.forEach { (model, group) ->
            try {
                val records = CompanyRecordFilter.readDisplayNames(
                    client, model, group.mapTo(ArrayList()) { it.pick.companyId },
                )
                for (i in 0 until records.length()) {
                    val record = records.optJSONObject(i) ?: continue
                    names[model to record.optInt("id")] =
                        record.optString("display_name")
                }
            } catch (_: ApiException) {
                // A failed name lookup degrades to the generic message.
            }
        }
        // Conflicts whose name could not be read keep their blank name.
        val resolved = conflicts.map { conflict ->
            if (!conflict.pick.name.isBlank()) {
                conflict
            } else {
                val name = names[conflict.pick.model to conflict.pick.companyId]
                if (name != null) {
                    conflict.copy(
                        pick = CompanyPick(
                            conflict.pick.field, conflict.pick.companyId,
                            conflict.pick.label, conflict.pick.model, name,
                        ),
                    )
                } else {
                    conflict
                }
            }
        }
        return CompanyRecordFilter.buildBlockedMessage(
            companies.displayName(target), resolved,
        )
    }

    private fun embedScreenshot(s: ChoiceValue) {
        // This step does no duplicate search, so a later failure is FAILED unless the error is
        // retryable.
        s.sent = true
        val main = stateFor("main")
        val shot = stateFor("shot")
        // The image URL needs the uploaded screenshot's id, and the field write needs the main
        // record.
        if (main.status != DONE || shot.status != DONE) {
            block(s, "Screenshot was not attached, so it was not embedded."); return
        }
        val model = main.targetModel

        val fields = client.modelFields(model)
        val field = FieldRules.notesField(model, target.noteField) { fields.has(it) }
        // A model without a notes field has nowhere to embed, so the step simply finishes.
        if (field == null) { s.status = DONE; return }
        if (fields.optJSONObject(field)?.optString("type") != "html") {
            s.status = DONE
            s.notes.add("Notes field is not HTML: screenshot is attached but not embedded.")
            return
        }
        s.status = SENDING
        saveState()

        val imageUrl = "/web/image/${shot.recordId}"
        // The cache is skipped for a linked record, since this run did not write its notes.
        var current = cachedNotes?.takeIf { !main.linked }
        if (current == null) {
            val cache = client.read(model, listOf(main.targetId), listOf(field)).optJSONObject(0)
            current = cache?.optString(field) ?: ""
            // Odoo returns false for empty fields, read here as the text "false".
            if (current == "false") current = ""
        }
        // Skipping the write when the URL is present makes a retry after a lost response harmless.
        val keyAlreadyThere = current.contains(imageUrl)
        if (!keyAlreadyThere) {
            val merged = current + "<p><img src=\"$imageUrl\" alt=\"Screenshot\" style=\"max-width:100%\"/></p>"
            client.execute(
                model, "write",
                JsonUtils.array(JsonUtils.array(main.targetId), JsonUtils.obj(field to merged)),
            )
        }
        s.status = DONE
        s.recordId = main.targetId
        s.recordModel = model
        s.targetModel = model
        s.targetId = main.targetId
        // Reads the field back; a failed read counts as not kept.
        val kept = runCatching {
            (client.read(model, listOf(main.targetId), listOf(field))
                .optJSONObject(0)?.optString(field) ?: "").contains(imageUrl)
        }.getOrDefault(false)
        s.verified = kept
        if (!kept) s.notes.add("The screenshot is attached, but Odoo did not keep the image in the description.")
    }

    private fun postLogNote(s: ChoiceValue) {
        val parent = mainRecord()
        if (parent == null) {
            block(s, "Not attempted because the main record was not saved.")
            return
        }
        val (model, recordId) = parent
        val operationKey = SaveHelper.buildTag("lognote", plan)
        var source = plan.source
        val shot = plan.data
        val spec = SearchSpec(2, "mail.message", "body", listOf(
            JsonUtils.array("model", "=", model),
            JsonUtils.array("res_id", "=", recordId),
        ))
        s.recordModel = model
        s.recordId = recordId
        s.targetModel = model
        s.targetId = recordId
        if (findExisting(s, spec, operationKey) != null) {
            s.status = DONE; s.linked = true; s.verified = true; return
        }
        // If the plan has a screenshot, the note waits for its upload so it can reference the
        // attachment.
        if (shot != null && stateFor("shot").status != DONE) {
            block(s, "The screenshot is not attached yet, so this log note is waiting for it (it is added on the next try)."); return
        }

        // Files sharing the same content are named once.
        val names = plan.files.distinctBy { it.lazyContent }.map { it.name }
        val caption = "Record created from Odoo Quick Capture." +
            if (names.isNotEmpty()) " Attached: ${names.joinToString(", ")}." else ""

        s.status = SENDING
        saveState()

        // The original captured text goes into the note only when the settings allow it.
        if (!settings.logOriginal) {
            source = source.copy(originalText = "")
        }
        val html = SaveHelper.buildNoteBody(caption, source, shot != null, operationKey, settings, true)
        val ids = attachmentIds()
        client.postMessage(recordId, model, html, ids)

        // The key should appear exactly once. None means the post was lost (retryable, so
        // UNKNOWN); two or more mean duplicates, for example 2 sets duplicates to 2 and clears
        // verified.
        val found = SaveHelper.searchRecordIds(client, spec, operationKey)
        if (found.isEmpty()) throw ApiException("ODOO", "The log note was sent but not found in the record history.", retryable = true)
        s.status = DONE
        s.verified = true
        if (found.size > 1) {
            s.duplicates = found.size
            s.verified = false
            s.notes.add(
                "${found.size} log notes carry this operation key: a connection retry posted it twice. " +
                    "Please delete the extra note in Odoo.",
            )
        }
    }

    private fun postNote(s: ChoiceValue) {
        val parent = targetRef!!
        val operationKey = SaveHelper.buildTag("main", plan)
        val shot = plan.data
        val spec = SearchSpec(2, "mail.message", "body", listOf(
            JsonUtils.array("model", "=", parent.model),
            JsonUtils.array("res_id", "=", parent.record.recordId),
        ))
        s.recordModel = parent.model
        s.recordId = parent.record.recordId
        s.targetModel = parent.model
        s.targetId = parent.record.recordId
        // The note goes on the plan's target record; an earlier copy with this key finishes the
        // step.
        if (findExisting(s, spec, operationKey) != null) {
            s.status = DONE; s.linked = true; s.verified = true; return
        }
        if (shot != null && stateFor("shot").status != DONE) {
            block(s, "The screenshot is not attached yet, so this note is waiting for it. Tap Retry."); return
        }
        // Collected before SENDING, from uploads that ran earlier in NOTE mode.
        val ids = attachmentIds()

        s.status = SENDING
        saveState()

        val body = SaveHelper.getPlanText(plan)
        val html = SaveHelper.buildNoteBody(body, plan.source, shot != null, operationKey, settings, true)
        client.postMessage(parent.record.recordId, parent.model, html, ids)

        val found = SaveHelper.searchRecordIds(client, spec, operationKey)
        // Retryable, so the step becomes UNKNOWN and the next try searches for the note before
        // posting again.
        if (found.isEmpty()) throw ApiException("ODOO", "Note was sent but not found in the record history.", retryable = true)
        s.status = DONE
        s.error = ""
        s.verified = true
        if (found.size > 1) {
            s.duplicates = found.size
            s.verified = false
            s.notes.add("${found.size} notes carry this operation key: a connection retry posted the note twice. Please delete the extra note in Odoo.")
        }
    }

    private fun updateRecord(s: ChoiceValue) {
        val parent = targetRef!!
        val model = target.description!!
        // A write can be repeated without harm, so there is no duplicate search.
        s.sent = true

        val fields = client.modelFields(model)
        val (values, skipped) = OdooModels.buildValues(target, plan.values, fields, null)
        // Only the fields the user ticked are written.
        val accepted = JSONObject()
        for (key in values.keys()) {
            // A null list of ticked keys means every prepared field is written.
            val ticked = plan.updateKeys
            if (ticked != null && !ticked.contains(key)) continue
            accepted.put(key, values.get(key))
        }

        if (accepted.length() == 0) throw ApiException("VALIDATION", "Nothing to update: tick at least one changed field.", retryable = false)

        val recordId = parent.record.recordId
        s.recordModel = model
        s.recordId = recordId
        s.targetModel = model
        s.targetId = recordId
        s.status = SENDING
        saveState()

        client.execute(
            model, "write",
            JsonUtils.array(JsonUtils.array(parent.record.recordId), accepted),
        )
        s.status = DONE
        s.error = ""

        // With a ticked list, skipped fields were not chosen, so no note is added.
        if (skipped.isNotEmpty() && plan.updateKeys == null) {
            s.notes.add("Not available in this Odoo, skipped: " + skipped.joinToString(", "))
        }

        // Reads the written fields back to confirm the update.
        pendingAction = {
            val record = client.read(
                model, listOf(parent.record.recordId), accepted.keys().asSequence().toList(),
            ).optJSONObject(0)
            s.verified = record != null
        }
    }

    private fun scheduleFollowUp(s: ChoiceValue) {
        val follow = plan.followUp!!
        val activity = follow.activityType
        val note = follow.note
        val summary = follow.summary
        // A follow-up with no summary, date, note or type is finished without sending anything.
        if (summary.isBlank() && follow.dueDate.isBlank() && note.isBlank() && activity == null) {
            s.status = DONE; s.verified = true; return
        }

        val parent = mainRecord()
        if (parent == null) {
            block(s, "Not attempted because the main record was not saved.")
            return
        }
        val (model, recordId) = parent
        val operationKey = SaveHelper.buildTag("follow", plan)
        // Searches activities on this record id whose note carries the key.
        val spec = SearchSpec(2, "mail.activity", "note", listOf(
            JsonUtils.array("res_id", "=", recordId),
        ))
        s.targetModel = model
        s.targetId = recordId
        val existing = findExisting(s, spec, operationKey)
        if (existing != null) {
            s.recordId = existing
            s.recordModel = "mail.activity"
            s.linked = true
            s.verified = true
            s.status = DONE
            return
        }
        // Waits for the early lookup, whose failure is ignored here.
        runCatching { followUpFuture?.get() }
        s.status = SENDING
        saveState()

        val modelId = SaveHelper.getModelId(model, client)
        // The note is HTML-escaped and newlines become line breaks.
        val noteHtml = if (!note.isBlank()) {
            "<p>" + JsonUtils.escapeHtml(note.trim()).replace("\n", "<br/>") + "</p>"
        } else {
            ""
        }
        val values = JsonUtils.obj(
            "res_model_id" to modelId,
            "res_id" to recordId,
            "summary" to (if (summary.isBlank()) "Follow up" else summary),
            "date_deadline" to follow.resolveDueDate(),
            "user_id" to (follow.assignee?.recordId ?: client.userId),
            "note" to MarkerHtml.insertMarker(noteHtml, operationKey),
        )
        if (activity != null) values.put("activity_type_id", activity.recordId)
        s.recordId = client.create("mail.activity", values)
        s.recordModel = "mail.activity"
        s.status = DONE
        s.verified = true
    }

    private fun block(s: ChoiceValue, reason: String) {
        s.status = BLOCKED; s.error = reason
    }

    private fun buildResult(): SaveSteps {
        // Links are built for the main step always, and for other steps only in ATTACH mode.
        val showLinks = mode == CaptureMode.ATTACH
        val linked = steps.map { item ->
            val id = item.id
            val s = stateFor(id)
            val targetId = s.targetId
            val link = if (s.status == DONE && (id == "main" || showLinks) && targetId != 0) {
                val model = s.targetModel
                val companies = CompanyContext.activeCompanies
                val companyIds: List<Int> = if (companies == null) {
                    emptyList()
                } else {
                    val requested = plan.options.expectCompanyId
                    // A new record in an allowed requested company opens in that company.
                    if (SaveHelper.resolveAction(plan) == CaptureMode.NEW &&
                        requested != null && companies.hasCompany(requested)
                    ) {
                        listOf(requested)
                    } else {
                        val recordCompany = try {
                            CompanyRepository.loadUserCompany(client, model, targetId)?.first
                        } catch (_: ApiException) {
                            null
                        }
                        // Otherwise the record's own company is used if allowed, then the
                        // requested one, then the default. Failed lookups fall through, and with
                        // no company list the id is 0.
                        val owner = recordCompany?.takeIf { it > 0 && companies.hasCompany(it) }
                        listOf(
                            owner
                                ?: requested?.takeIf { companies.hasCompany(it) }
                                ?: companies.defaultId(),
                        )
                    }
                }
                client.recordLink(targetId, companyIds.firstOrNull() ?: 0, model)
            } else {
                null
            }
            ChoiceItem(id, item.label, s, link)
        }
        return SaveSteps(ArrayList(linked))
    }
}
