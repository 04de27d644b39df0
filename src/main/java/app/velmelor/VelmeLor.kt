/*
 * Pushes queued capture entries into Odoo, either as new crm.lead records or as notes on an
 * existing lead matched by e-mail or phone, and writes each outcome back to the queue store.
 * createAll runs syncPending on a background thread. syncPending fetches lead defaults once, then
 * for each eligible entry it rereads the entry under the store lock, calls syncLead, saves the
 * result and sorts it by status. syncLead checks required fields, settles lead or note and saves
 * that choice as runKind, builds a CapturePlan and saves it through limiter, then maps the step
 * results to a QueueStatus. An error the user cannot fix stops the run and leaves the remaining
 * entries pending.
 */
package app.velmelor

import app.address.LeadExtractor
import app.capture.model.ApiException
import app.capture.model.CapturePlan
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.capture.model.OdooModels
import app.capture.model.PlanStore
import app.capture.model.SaveOptions
import app.capture.model.SaveSteps
import app.capture.model.SourceInfo
import app.capture.model.StepStatus
import app.capture.model.TargetRef
import app.company.CompanyContext
import app.rules.NumberedLabel
import app.capture.model.SaveHelper
import app.capture.model.SessionManager
import android.os.Handler
import android.os.Looper
import app.ui.ProgressListener
import app.util.PlanSteps
import org.json.JSONArray
import org.json.JSONObject
import outbox.ErrorClassifier
import outbox.ErrorKind
import outbox.DraftUtils.jsonArray
import outbox.DraftUtils.normalizeDigits
import java.io.File

/**
 * Pushes queued captures into Odoo: a new lead per entry, or a note on an existing lead
 * found by phone or e-mail. Results are written back to the queue entries.
 */
class VelmeLor(private val store: ChatQueue, private val dir: File) {

    /**
     * Calls SaveHelper.save with an empty trailing lambda. syncLead casts the result to SaveSteps.
     */
    private val limiter: (OdooClient, CapturePlan, PlanStore) -> Any? = { c, p, s -> SaveHelper.save(c, p, s) { } }

    companion object {
        /** Lead defaults (team, user) from Odoo, falling back to the session's own user. */
        fun fetchUserDefaults(client: OdooClient): LinkedHashMap<String, IdNameRecord> {
            // The map is copied as the starting lead values in syncLead, so its keys are used as
            // crm.lead field names.
            val defaults = LinkedHashMap<String, IdNameRecord>()
            val r = try {
                client.execute(
                    "crm.lead", "default_get",
                    jsonArray(jsonArray("team_id", "user_id", "type")),
                    JSONObject()
                ) as? JSONObject
            } catch (e: ApiException) {
                // Only NEEDS_USER errors are swallowed, which falls back to the session user. Any
                // other error propagates, and syncPending then returns before touching any entry.
                if (ErrorClassifier.classifyCode(e.code) != ErrorKind.NEEDS_USER) throw e
                null
            }
            if (r != null) {
                for (key in listOf("team_id", "user_id")) {
                    // A default can arrive as a bare id or as an [id, name] pair. For example, 7
                    // becomes IdNameRecord(7, "") and [7, "Sales"] becomes IdNameRecord(7,
                    // "Sales"). Any other value adds nothing.
                    when (val v = r.opt(key)) {
                        is Number -> defaults[key] = IdNameRecord(v.toInt(), "")
                        is JSONArray -> if (v.length() > 0) defaults[key] =
                            IdNameRecord(v.getInt(0), v.optString(1))
                        else -> {}
                    }
                }
            }
            // The session user is used only when Odoo gave no user default and the session's id is
            // positive.
            if (!defaults.containsKey("user_id") && client.userId > 0) {
                defaults["user_id"] = IdNameRecord(client.userId, client.userName)
            }
            return defaults
        }

        /** Source information attached to the plan. */
        fun buildContactPayload(entry: QueueEntry, options: VelmeLorConfig): SourceInfo {
            // For example, queueName "Inbox" with source "mail" gives "Inbox (mail)". A blank
            // source leaves just the queue name.
            val app = options.queueName +
                if (!entry.source.isBlank()) " (${entry.source})" else ""
            // The original text is the transcript, or customerText when the transcript is blank.
            return SourceInfo(
                app, capturedAtMillis = entry.createdAt, capturedBy = options.filter, originalText =
                entry.transcript.ifBlank { entry.customerText },
                manual = false
            )
        }
    }

    /** Syncs the included, unfinished entries and sorts the results by status. */
    fun syncPending(
        client: OdooClient,
        options: VelmeLorConfig,
        progress: ProgressListener
    ): TaskLists {
        // The snapshot only decides which entries are eligible. Each entry is reread before it is
        // synced.
        val all = store.sortedSnapshot()
        // An entry is eligible when it is unfinished, included and not marked SKIP.
        val checked = all.filter { !it.isFinished() && it.include && it.action != QueueAction.SKIP }
        val notChecked = all.count { !it.isFinished() && it !in checked }
        val done = all.count { it.isFinished() }
        val success = mutableListOf<QueueEntry>()
        val needs = mutableListOf<QueueEntry>()
        val unknown = mutableListOf<QueueEntry>()
        val failed = mutableListOf<QueueEntry>()
        val partial = mutableListOf<QueueEntry>()
        var errorMsg: String? = null
        var processed = 0
        // Defaults are fetched once per run. If this fails, the run returns with nothing saved and
        // every checked entry counted as pending.
        val defaults = try {
            fetchUserDefaults(client)
        } catch (e: ApiException) {
            return TaskLists(success, needs, unknown, failed, partial,
                e.message ?: e.code, checked.size)
        }
        for ((i, entry) in checked.withIndex()) {
            progress.onProgress(i, checked.size, entry.displayName())
            // Rereading under the lock picks up edits made since the snapshot. An entry deleted in
            // the meantime is skipped and not counted as processed.
            val fresh = synchronized(store.lock) { store.load().find { it.id == entry.id } }
                ?: continue
            val result = try {
                syncLead(client, fresh, options, defaults)
            } catch (e: ApiException) {
                // Any other API error ends the loop without saving this entry, so the entry stays
                // unchanged and counts as pending.
                if (ErrorClassifier.classifyResult(e) != ErrorKind.NEEDS_USER) {
                    errorMsg = e.message ?: e.code
                    break
                }
                fresh.copy(
                    status = QueueStatus.NEEDS,
                    statusNote = (e.message ?: e.code).take(200)
                )
            }
            // For example, with 5 checked entries and an API error on the third, processed is 2
            // and pending is 3. A FAILED result is saved and counted before its break, so stopping
            // on the third gives pending 2.
            processed++
            store.save(result)
            when (result.status) {
                QueueStatus.CREATED, QueueStatus.NOTED -> success.add(result)
                QueueStatus.NEEDS -> needs.add(result)
                QueueStatus.MOVED -> unknown.add(result)
                QueueStatus.CHECK -> partial.add(result)
                QueueStatus.FAILED -> {
                    failed.add(result)
                    // A failure the user cannot fix stops the run.
                    if (ErrorClassifier.classifyMessage(result.statusNote) !=
                        ErrorKind.NEEDS_USER) {
                        errorMsg = result.statusNote
                        break
                    }
                }
                else -> {}
            }
        }
        // This call reports the run as complete even when the loop stopped early.
        progress.onProgress(checked.size, checked.size, "")
        // Pending is only reported when the run stopped on an error. Entries skipped by continue
        // are never reported.
        val pending = checked.size - processed
        return TaskLists(success, needs, unknown, failed, partial, errorMsg,
            if (errorMsg != null) pending else 0)
    }

    private fun syncLead(
        client: OdooClient,
        base: QueueEntry,
        options: VelmeLorConfig,
        userDefaults: Map<String, IdNameRecord>
    ): QueueEntry {
        var entry = base
        // The company-scoped client is used for the duplicate lookup and the save. The defaults
        // were fetched with the unscoped client.
        val scoped = CompanyContext.applyCompany(client, entry.companyId)
        // A company id of zero or less leaves expectCompanyId null.
        val saveOptions = SaveOptions(
            expectCompanyId = entry.companyId.takeIf { it > 0 }
        )

        // Title: explicit, else the extracted guess, else the first non-blank line.
        val title = when {
            // The fallback takes the first non-blank line untrimmed, and both fallback branches
            // are cut to 80 characters.
            !entry.title.isBlank() -> entry.title.trim()
            !entry.customerText.isBlank() -> LeadExtractor.extract(entry.customerText).title
                .ifBlank { entry.customerText.lineSequence().firstOrNull { !it.isBlank() } ?: "" }
                .take(80)
            else -> ""
        }
        // Starts from the defaults, so team_id and user_id hold IdNameRecord values, while the
        // fields set below are strings.
        val base2 = LinkedHashMap<String, Any?>(userDefaults)
        base2["name"] = title
        base2["contact_name"] = entry.name
        base2["email_from"] = entry.email
        base2["phone"] = entry.phone
        base2["description"] = entry.customerText

        val addNote = entry.action == QueueAction.ADD_NOTE
        // An empty runKind means the lead-or-note choice has not been made. Once it is saved, a
        // rerun skips validation and the lookup and keeps that choice.
        if (entry.runKind.isEmpty() &&
            (addNote || entry.action == QueueAction.CREATE_LEAD)) {
            if (!addNote) {
                // Required fields that are still empty are reported by their label.
                val timeLabel = mapOf(
                    "name" to "lead title",
                    "phone" to "phone",
                    "email_from" to "e-mail",
                    "contact_name" to "contact name",
                    "partner_name" to "company"
                )
                // A field counts as missing unless its value is a non-blank String. Labels without
                // a mapping show the raw field name. For example, required name and phone with a
                // blank phone gives "Needs: phone - use More fields".
                val missing = options.requiredFields.filter { field ->
                    val v = base2[field]
                    v !is String || v.isBlank()
                }.map { timeLabel[it] ?: it }
                if (missing.isNotEmpty()) {
                    return entry.copy(
                        status = QueueStatus.NEEDS,
                        statusNote = "Needs: ${missing.joinToString(", ")} - use More fields"
                    )
                }
            }
            // An existing lead with the same phone or e-mail gets a note instead of a new lead.
            if (!entry.phone.isBlank() || !entry.email.isBlank()) {
                val existing = findExistingLead(scoped, entry.email, entry.phone)
                if (existing != null) {
                    // With a match, ADD_NOTE always becomes a note. CREATE_LEAD also becomes a
                    // note, unless options.action is FLAG, in which case the entry waits as NEEDS
                    // for the user to decide.
                    if (addNote || options.action != LeadQueueConfig.FLAG) {
                        entry = entry.copy(
                            runKind = "note",
                            noteModel = "crm.lead",
                            noteId = existing.index
                        )
                    } else {
                        return entry.copy(
                            status = QueueStatus.NEEDS,
                            statusNote = "Possible duplicate of lead #${existing.index} " +
                                "(${existing.text}). Choose \"Add as note\" or open the full form."
                        )
                    }
                }
            }
            // runKind is still empty here only when no matching lead was found.
            if (entry.runKind.isEmpty()) {
                if (addNote) {
                    return entry.copy(
                        status = QueueStatus.NEEDS,
                        statusNote = "No lead with this phone or e-mail was found to add the note to."
                    )
                }
                entry = entry.copy(runKind = "lead")
            }
            // Saving the choice before the plan runs means a retry after a crash keeps the same
            // lead-or-note target.
            store.save(entry)
        }

        // The shot file is read under the store lock. A missing file gives null data.
        val data = if (options.enabled && entry.hasShot) synchronized(store.lock) {
            val f = store.shotFile(entry.id)
            if (f.exists()) f.readBytes() else null
        } else null

        // Each entry gets a working directory named by its id, which holds the plan's step state.
        // mkdirs does nothing when the directory already exists.
        val work = File(dir, entry.id).apply { mkdirs() }
        val planStore = PlanStore(work)
        // For example, the note reads "New message from <name>:\n<text>". " from" is left out for
        // "(no name)", and the whole note is cut to 5000 characters.
        val plan = if (entry.runKind == "note") {
            val text = buildString {
                append("New message")
                if (entry.displayName() != "(no name)") append(" from ").append(entry.displayName())
                append(":\n")
                append(entry.customerText.ifBlank { entry.transcript })
            }.take(5000)
            // The "n" suffix keeps the note plan's id apart from the lead plan id of the same
            // entry.
            CapturePlan(
                planId = entry.planId + "n",
                type = OdooModels.noteModel,
                values = mapOf(
                    "_target" to TargetRef(entry.noteModel, IdNameRecord(entry.noteId, "")),
                    "body" to text
                ),
                source = buildContactPayload(entry, options),
                data = data,
                followUp = null,
                options = saveOptions
            )
        } else {
            CapturePlan(
                planId = entry.planId,
                type = OdooModels.leadModel,
                values = base2,
                source = buildContactPayload(entry, options),
                data = data,
                followUp = null,
                options = saveOptions
            )
        }

        // Step state must be initialized for this plan id before the save runs.
        PlanSteps.initPlanSteps(planStore, plan.planId)
        val exchange = limiter(scoped, plan, planStore) as SaveSteps
        val details = exchange.mainStep?.value
        // Only a fully completed save records the result model and id and clears the note.
        return if (exchange.allDone()) {
            entry.copy(
                status = if (entry.runKind == "note") QueueStatus.NOTED else QueueStatus.CREATED,
                statusNote = "",
                resultModel = details?.recordModel ?: "",
                resultId = details?.recordId ?: 0
            )
        } else if (details?.status == StepStatus.DONE) {
            // Main record saved, a later step not.
            val failedStep = exchange.steps.firstOrNull { it.value.status != StepStatus.DONE }
            // The note names the first step that is not DONE, and the result id is kept so the
            // record can be found.
            entry.copy(
                status = QueueStatus.CHECK,
                statusNote = "Saved, but: ${failedStep?.label}: ${failedStep?.value?.error}"
                    .take(200),
                resultModel = details.recordModel,
                resultId = details.recordId
            )
        } else if (details?.status == StepStatus.UNKNOWN) {
            // An UNKNOWN main step keeps no result id. The entry stays unfinished for a later run.
            entry.copy(
                status = QueueStatus.MOVED,
                statusNote = "Odoo may have saved it. Run again: the record is looked " +
                    "up first, never created twice."
            )
        } else {
            // The error is taken from the main step, else from the first step with a non-blank
            // error.
            val error = details?.error
                ?: exchange.steps.firstOrNull { !it.value.error.isBlank() }?.value?.error
                ?: ""
            val msg = error.ifBlank { "Not saved." }.take(200)
            // The same message text decides between NEEDS and FAILED. syncPending then stops the
            // run on FAILED.
            if (ErrorClassifier.classifyMessage(msg) == ErrorKind.NEEDS_USER) {
                entry.copy(status = QueueStatus.NEEDS, statusNote = msg)
            } else {
                entry.copy(status = QueueStatus.FAILED, statusNote = msg)
            }
        }
    }

    /** Finds a lead by e-mail or by the last 10 digits of the phone. */
    private fun findExistingLead(
        client: OdooClient,
        email: String,
        phone: String,
    ): NumberedLabel? {
        // The field list limits the filters to fields this database's crm.lead actually has.
        val fields = client.fieldsOf("crm.lead")
        val checks = mutableListOf<JSONArray>()
        val mail = email.trim()
        // An e-mail is only searched when it contains '@', and the match ignores case.
        if (mail.contains('@') && fields.has("email_from")) {
            checks.add(jsonArray("email_from", "=ilike", mail))
        }
        // For example, "+1 (555) 123-4567" gives the digits 15551234567, whose last 10 give the
        // pattern "%5%5%5%1%2%3%4%5%6%7%". Fewer than 8 digits gives no phone check.
        val digits = normalizeDigits(phone).filter { it.isDigit() }
        // The pattern matches the last 10 digits whatever the stored formatting.
        val phoneCheck = if (digits.length < 8) null
        else "%" + digits.takeLast(10).toList().joinToString("%") + "%"
        val phoneFields = listOf("phone", "mobile").filter { fields.has(it) }
        if (phoneCheck != null) {
            for (f in phoneFields) checks.add(jsonArray(f, "=ilike", phoneCheck))
        }
        if (checks.isEmpty()) return null
        val combined = JSONArray()
        // The domain uses prefix notation, so n checks need n-1 "|" operators in front. For
        // example, 3 checks give ["|","|",a,b,c].
        repeat(checks.size - 1) { combined.put("|") }
        for (check in checks) combined.put(check)
        val fieldNames = listOf("name", "email_from") + phoneFields
        // At most 25 leads are read, newest first, so the first confirmed hit is the newest lead.
        val leads = client.searchRead("crm.lead", combined, fieldNames, 25, "id desc")
        val dbDigits = digits.takeLast(10)
        // The ilike pattern also matches numbers with extra digits in between, so each hit is
        // checked again exactly.
        for (i in 0 until leads.length()) {
            val lead = leads.getJSONObject(i)
            val sameMail = mail.isNotEmpty() &&
                lead.optString("email_from").equals(mail, ignoreCase = true)
            val samePhone = phoneCheck != null && phoneFields.any { field ->
                val dbPhone = lead.optString(field).let { if (it == "false") "" else it }
                    .let { normalizeDigits(it) }.filter { it.isDigit() }.takeLast(10)
                // Short numbers never count as a match.
                dbPhone == dbDigits && dbDigits.length >= 8
            }
            // The match returns the lead's id and name.
            if (sameMail || samePhone) return NumberedLabel(lead.getInt("id"), lead.optString("name"))
        }
        return null
    }

    /**
     * Saves the queue's included, unfinished entries (syncPending picks them from the store's own
     * snapshot, which [entries] is) off the main thread, then runs [done] on the main thread; each
     * entry keeps its own outcome in the store. A run that stops early notes why on the entries it
     * left without a note.
     */
    fun createAll(entries: List<QueueEntry>, done: () -> Unit) {
        // Each run gets a fresh session client, a default LeadQueueConfig and an empty progress
        // listener.
        Thread {
            // The error is the run's own stop message, or the message or class name of anything
            // thrown.
            val error = runCatching { syncPending(SessionManager.client(), LeadQueueConfig(), ProgressListener { _, _, _ -> }).error }
                .getOrElse { it.message ?: it.javaClass.simpleName }
            // After a stop, only eligible entries with a blank note get the error. Entries synced
            // in this run already carry their own note. The error is cut to 200 characters.
            if (error != null) for (entry in store.sortedSnapshot()) {
                if (!entry.isFinished() && entry.include && entry.action != QueueAction.SKIP && entry.statusNote.isBlank()) store.save(entry.copy(statusNote = error.take(200)))
            }
            // done is posted to the main looper whatever the outcome.
            Handler(Looper.getMainLooper()).post { done() }
        }.start()
    }
}
