package outbox

import app.capture.model.Attachment
import app.capture.model.CaptureMode2 as CaptureMode
import app.capture.model.FollowUp
import app.capture.model.IdNameRecord
import app.capture.model.PlanSpec
import app.capture.model.PlanStore
import app.capture.model.SaveOptions
import app.capture.model.SourceInfo
import app.capture.model.TargetRef
import app.ui.PayloadHolder
import app.util.JsonValues
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The durable outbox.
 *
 * FILES (all under the directory given to the constructor):
 *   outbox.json           the queue itself (PayloadHolder)
 *   shots/<id>.jpg        the screenshot bytes
 *   plans/<id>/           a PlanStore of its own holding the entry's plan data
 *   files/<id>/<n>.bin    extra attachments, raw bytes
 */
class OutboxStore(dir: File) {

    private val outboxFile = PayloadHolder(File(dir, "outbox.json"), mode = HistoryStore.PLAIN_MODE)
    private val shotsDir   = File(dir, "shots").also { it.mkdirs() }
    private val plansDir   = File(dir, "plans").also { it.mkdirs() }
    /**
     * Unlike shots and plans, this directory is created only when an entry has extra attachments.
     */
    private val filesDir   = File(dir, "files")
    /**
     * loadItems also raises lastSeq and may prune and rewrite the file, so every call to it is
     * made while holding this lock.
     */
    val lock = Any()   // guards every read-modify-write of the queue

    /** Ids that [discardIfCancelled] settles; filled by the callers. */
    val pendingById = HashMap<String, Boolean>()

    /** The status each cancelled entry had before, for an undo of the cancel; filled by the callers. */
    val previousStatuses = HashMap<String, ItemStatus>()

    /** The stored entries, for a read-modify-write under [lock] (the cancel's undo). */
    fun loadEntries(): ArrayList<OutboxEntry> = loadItems()

    /** Writes [entries] back; call under [lock]. */
    fun saveEntries(entries: List<OutboxEntry>) = saveItems(entries)

    /** Replaceable executor; the default runs the block in place. */
    @Volatile var scheduler: (() -> Unit) -> Unit = { it() }

    /**
     * Highest seq handed out so far. loadItems lifts it to the largest stored seq, so after a
     * restart the first enqueue still numbers past every persisted entry.
     */
    private var lastSeq = 0L

    fun all(): List<OutboxEntry> = synchronized(lock) {
        // false sorts before true, so live entries come first and finished ones last, each group
        // in seq order.
        loadItems().sortedWith(compareBy(
            { it.status == ItemStatus.DONE || it.status == ItemStatus.CANCELLED },
            { it.seq },
        ))
    }

    fun find(id: String): OutboxEntry? = all().find { it.id == id }

    /** Waiting entries plus those that need attention. */
    fun pendingCount(): Int = waitingItems().size + all().count { it.status == ItemStatus.ATTENTION }

    /**
     * Stops tracking [id]; if it was tracked and its entry has been cancelled meanwhile,
     * the entry's files are deleted.
     */
    fun discardIfCancelled(id: String) {
        synchronized(lock) {
            // remove returns null for an id that was never tracked, so such ids leave the files
            // alone.
            if (pendingById.remove(id) == null) return
            if (loadItems().find { it.id == id }?.status == ItemStatus.CANCELLED) {
                removeFiles(id)
            }
        }
    }

    /**
     * Add an entry, or -- when a live one with the same planId exists -- replace it:
     * its id, seq and enqueuedAt stay put, so the queue neither reorders nor loses its place.
     * Returns null when the queue is full.
     */
    fun enqueue(
        plan: PlanSpec,
        plans: PlanStore?,
        error: String,
        background: Boolean,
        cleanup: BgCleanup?,
    ): OutboxEntry? = synchronized(lock) {
        val items = loadItems()
        // The cap only applies to new entries: replacing an existing one does not grow the queue.
        val existing = items.find {
            // Done and cancelled entries are not matched, so sending a plan again after it
            // finished creates a new entry with a new id.
            it.planId == plan.planId && it.status != ItemStatus.DONE && it.status != ItemStatus.CANCELLED
        }
        // Only WAITING and ATTENTION entries count toward MAX_ITEMS. With 30 of them a new plan is
        // refused, however many DONE or CANCELLED entries are kept.
        if (existing == null &&
            items.count { it.status == ItemStatus.WAITING || it.status == ItemStatus.ATTENTION } >= MAX_ITEMS
        ) return null

        val id = existing?.id ?: ("o" + DraftUtils.randomHex(10))
        // The first non-blank string among these keys wins, in this order. Otherwise the first
        // line of the trimmed original text is used, and the result is cut to 80 characters below.
        val title = listOf("name", "title", "summary", "partner_name", "contact_name", "body")
            .firstNotNullOfOrNull { (plan.values[it] as? String)?.trim()?.takeIf(String::isNotEmpty) }
            ?: plan.source.originalText.trim().lineSequence().firstOrNull().orEmpty()

        // Only background sends keep a screenshot over MAX_IMAGE.
        val data = plan.data?.takeIf { background || it.size <= MAX_IMAGE }
        // A foreground screenshot over MAX_IMAGE is neither written nor deleted, so a file left by
        // the replaced entry stays on disk. hasShot is false, so that file is never read back.
        if (data != null) shotFile(id).writeBytes(data)
        else if (plan.data == null) shotFile(id).delete()

        // The plan's stored data, copied into a PlanStore of its own under plans/<entry id>.
        plans?.loadPlan(plan.planId)?.takeIf { it.isNotEmpty() }?.let {
            val dir = File(plansDir, id).apply { mkdirs() }
            PlanStore(dir).savePlan(plan.planId, null, it)
        }

        // Extra attachments are rewritten from scratch.
        File(filesDir, id).deleteRecursively()
        val files = if (plan.files.isEmpty()) ArrayList() else {
            val dir = File(filesDir, id).apply { mkdirs() }
            // Each file is named by its list index, and toPlanSpec reads "$i.bin" by the same
            // index, so the order of files must match plan.files.
            plan.files.mapIndexed { i, file ->
                File(dir, "$i.bin").writeBytes(file.bytes)
                StoredFile(file.bytes.size, file.name, file.contentType, file.description)
            }
        }

        // Replacing an entry resets attempts, backoff and status to WAITING, even when it was in
        // ATTENTION. Only id, seq and enqueuedAt carry over.
        val entry = OutboxEntry(
            id = id,
            planId = plan.planId,
            typeId = plan.type.id,
            title = title.take(80),
            values = plan.values,
            source = plan.source,
            followUp = plan.followUp,
            hasShot = data != null,
            enqueuedAt = existing?.enqueuedAt ?: System.currentTimeMillis(),
            seq = existing?.seq ?: ++lastSeq,
            attempts = 0, nextAttemptAt = 0L,
            status = ItemStatus.WAITING,
            lastError = error.take(300),
            resultModel = "", resultId = 0, completedAt = 0L,
            options = plan.options,
            mode = if (plan.mode == CaptureMode.AUTO) "" else plan.mode.name,
            target = plan.target,
            updateKeys = plan.updateKeys?.toList(),
            noteText = plan.note,
            files = files,
            background = background,
            cleanup = cleanup,
        )
        // The replaced entry moves to the end of the stored list; all() restores its place by seq.
        items.removeAll { it.id == id }
        items.add(entry)
        saveItems(items)
        entry
    }

    fun update(entry: OutboxEntry) = synchronized(lock) {
        val items = loadItems()
        val index = items.indexOfFirst { it.id == entry.id }
        // Unknown ids, including entries already pruned as expired, are ignored without error.
        if (index < 0) return@synchronized
        // A cancelled entry is only ever overwritten by another cancelled one.
        if (items[index].status == ItemStatus.CANCELLED && entry.status != ItemStatus.CANCELLED) return@synchronized
        items[index] = entry
        saveItems(items)
    }

    /** Resets a waiting or stuck entry for a fresh attempt. Deletes nothing. */
    fun requeue(id: String): Boolean = synchronized(lock) {
        val items = loadItems()
        // DONE and CANCELLED entries are not matched, so the call returns false for them.
        val index = items.indexOfFirst { it.id == id && (it.status == ItemStatus.WAITING || it.status == ItemStatus.ATTENTION) }
        if (index < 0) return@synchronized false
        items[index] = items[index].copy(status = ItemStatus.WAITING, attempts = 0, nextAttemptAt = 0L)
        saveItems(items)
        true
    }

    /** Drops entry [id] from the queue and deletes its files. */
    fun remove(id: String) = synchronized(lock) {
        val items = loadItems()
        if (items.removeAll { it.id == id }) saveItems(items)
        removeFiles(id)
    }

    /**
     * Runs without taking the lock. Deleting files that are already gone has no effect.
     */
    fun removeFiles(id: String) {
        shotFile(id).delete()
        File(plansDir, id).deleteRecursively()
        File(filesDir, id).deleteRecursively()
    }

    /**
     * Rebuilds the plan from an entry. Throws [MissingFileException] when the screenshot
     * or an extra attachment the entry recorded is gone from disk.
     */
    fun toPlanSpec(entry: OutboxEntry): PlanSpec {
        val data = if (entry.hasShot) shotFile(entry.id).takeIf(File::exists)?.readBytes() else null
        if (entry.hasShot && data == null) throw MissingFileException("the screenshot")
        val extras = entry.files.mapIndexed { i, file ->
            val bytes = File(File(filesDir, entry.id), "$i.bin").takeIf(File::exists)?.readBytes()
                ?: throw MissingFileException(file.name)
            Attachment(file.name, file.mime, bytes, file.description)
        }

        // Unknown mode names fall back to AUTO.
        val mode = runCatching { CaptureMode.valueOf(entry.mode) }.getOrDefault(CaptureMode.AUTO)
        // enqueue stores AUTO as an empty mode name, which valueOf rejects, so the fallback above
        // is what restores AUTO. "_odoo_json" is taken out of values and passed on as a parsed
        // JSONObject; text that does not parse gives null.
        return PlanSpec(
            entry.planId,
            entry.resolveType(),
            entry.values - "_odoo_json",
            entry.source,
            data,
            entry.followUp,
            mode,
            entry.target,
            entry.updateKeys?.toSet(),
            extras,
            entry.noteText,
            entry.options,
            (entry.values["_odoo_json"] as? String)?.let { runCatching { JSONObject(it) }.getOrNull() },
        )
    }

    /** The PlanStore that keeps the saved steps of entry [id]'s plan. */
    fun plans(id: String): PlanStore = PlanStore(File(plansDir, id).apply { mkdirs() })

    fun waitingItems(): List<OutboxEntry> = all().filter { it.status == ItemStatus.WAITING }

    /** The entries to send: the waiting ones, and with [withAttention] also those that need the user. */
    fun load(withAttention: Boolean): PendingBatch =
        PendingBatch(all().filter { it.status == ItemStatus.WAITING || (withAttention && it.status == ItemStatus.ATTENTION) })

    private fun shotFile(id: String) = File(shotsDir, "$id.jpg")

    /** Entries that fail to parse are skipped. */
    private fun loadItems(): ArrayList<OutboxEntry> {
        // Even a plain read can write the file, because expired entries are pruned here.
        val array = outboxFile.readJsonArray()
        val items = (0 until array.length()).mapNotNull {
            // Entries missing id, plan, type or source throw and are skipped. saveItems writes
            // only what parsed, so such entries disappear from the file at the next write.
            runCatching { parseItem(array.getJSONObject(it)) }.getOrNull()
        }
        val result = ArrayList<OutboxEntry>(items.size)
        result.addAll(items)
        // Keeps seq growing even when the entries with the highest numbers are later pruned.
        lastSeq = maxOf(lastSeq, result.maxOfOrNull { it.seq } ?: 0L)
        // Finished entries older than DONE_TTL_MS are dropped together with their files.
        val cutoff = System.currentTimeMillis() - DONE_TTL_MS
        // Example: a cancelled entry with completedAt 0 that was enqueued 25 hours ago is past the
        // 24-hour cutoff and is dropped together with its files.
        val expired = result.filter {
            (it.status == ItemStatus.DONE || it.status == ItemStatus.CANCELLED) &&
                maxOf(it.completedAt, it.enqueuedAt) < cutoff
        }
        if (expired.isNotEmpty()) {
            result.removeAll(expired)
            expired.forEach { removeFiles(it.id) }
            saveItems(result)
        }
        return result
    }

    /**
     * These key names must match parseItem. "at" appears both in source and on the entry itself,
     * in separate objects.
     */
    private fun saveItems(items: List<OutboxEntry>) {
        val array = JSONArray()
        items.forEach { entry ->
            array.put(
                JSONObject()
                    .put("id", entry.id).put("plan", entry.planId).put("type", entry.typeId).put("title", entry.title)
                    .put("values", JSONObject().also { json -> entry.values.forEach { json.put(it.key, JsonValues.toJson(it.value)) } })
                    .put("source", JSONObject()
                        .put("app", entry.source.appLabel).put("pkg", entry.source.packageName)
                        .put("at", entry.source.capturedAtMillis).put("by", entry.source.capturedBy)
                        .put("text", entry.source.originalText).put("manual", entry.source.manual)
                        .put("url", entry.source.url).put("ptitle", entry.source.pageTitle)
                        .put("sender", entry.source.sender).put("subject", entry.source.subject)
                        .put("chat", entry.source.chat).put("method", entry.source.method))
                    .put("follow", entry.followUp?.let { followUp ->
                        JSONObject().put("summary", followUp.summary).put("due", followUp.dueDate)
                            .put("type", JsonValues.toJson(followUp.activityType))
                            .put("assignee", JsonValues.toJson(followUp.assignee))
                            .put("note", followUp.note)
                    } ?: JSONObject.NULL)
                    .put("shot", entry.hasShot).put("at", entry.enqueuedAt).put("seq", entry.seq)
                    .put("tries", entry.attempts).put("next", entry.nextAttemptAt).put("status", entry.status.name)
                    .put("err", entry.lastError).put("rm", entry.resultModel).put("rid", entry.resultId)
                    .put("done", entry.completedAt)
                    .put("opt", JSONObject().put("src", entry.options.includeSource).put("url", entry.options.includeUrl)
                        .put("det", entry.options.includeDetails).put("emb", entry.options.embedScreenshot)
                        .put("log", entry.options.logNote).put("max", entry.options.maxOriginalChars)
                        .put("lorig", entry.options.logOriginal)
                        .also { opt -> entry.options.expectCompanyId?.let { opt.put("co", it) } })
                    .put("mode", entry.mode)
                    .put("tgt", JsonValues.toJson(entry.target))
                    .put("uk", entry.updateKeys?.let { JSONArray(it) } ?: JSONObject.NULL)
                    .put("nt", entry.noteText ?: JSONObject.NULL)
                    .put("files", JSONArray().also { array -> entry.files.forEach { array.put(JSONObject()
                        .put("n", it.name).put("m", it.mime).put("d", it.description).put("s", it.size)) } })
                    .put("bg", entry.background)
                    .put("cl", entry.cleanup?.let { cl ->
                        JSONObject().put("sk", cl.sessionKey).put("di", cl.draftId)
                            .put("qe", cl.queueEntry ?: JSONObject.NULL)
                    } ?: JSONObject.NULL)
            )
        }
        // The whole queue is rewritten on every save.
        outboxFile.writeFileText(array.toString())
    }

    /**
     * Without "opt", SaveOptions() is used. Inside it, the include and embed flags default to
     * true, the log flags to false, and max to 4000, never below 1. An unknown status reads as
     * WAITING.
     */
    private fun parseItem(obj: JSONObject): OutboxEntry {
        val values = obj.optJSONObject("values")?.let { json ->
            json.keys().asSequence().associateWith { JsonValues.fromJson(json.get(it)) }
        } ?: emptyMap()
        val source = obj.getJSONObject("source")
        return OutboxEntry(
            id = obj.getString("id"), planId = obj.getString("plan"),
            typeId = obj.getString("type"), title = obj.optString("title"),
            values = values,
            source = SourceInfo(
                appLabel = source.optString("app"), packageName = source.optString("pkg"),
                capturedAtMillis = source.optLong("at"), capturedBy = source.optString("by"),
                originalText = source.optString("text"), manual = source.optBoolean("manual"),
                url = source.optString("url"), pageTitle = source.optString("ptitle"),
                sender = source.optString("sender"), subject = source.optString("subject"),
                chat = source.optString("chat"), method = source.optString("method"),
            ),
            followUp = (obj.opt("follow") as? JSONObject)?.let { followUp ->
                FollowUp(
                    summary = followUp.optString("summary"), dueDate = followUp.optString("due"),
                    activityType = JsonValues.fromJson(followUp.opt("type")) as? IdNameRecord,
                    assignee = JsonValues.fromJson(followUp.opt("assignee")) as? IdNameRecord,
                    note = followUp.optString("note"),
                )
            },
            hasShot = obj.optBoolean("shot"), enqueuedAt = obj.optLong("at"), seq = obj.optLong("seq"),
            attempts = obj.optInt("tries"), nextAttemptAt = obj.optLong("next"),
            status = runCatching { ItemStatus.valueOf(obj.optString("status")) }.getOrDefault(ItemStatus.WAITING),
            lastError = obj.optString("err"), resultModel = obj.optString("rm"),
            resultId = obj.optInt("rid"), completedAt = obj.optLong("done"),
            options = obj.optJSONObject("opt")?.let { opt -> SaveOptions(
                includeSource = opt.optBoolean("src", true), includeUrl = opt.optBoolean("url", true),
                includeDetails = opt.optBoolean("det", true), embedScreenshot = opt.optBoolean("emb", true),
                logNote = opt.optBoolean("log", false),
                expectCompanyId = if (opt.has("co") && !opt.isNull("co")) opt.optInt("co") else null,
                maxOriginalChars = opt.optInt("max", 4000).coerceAtLeast(1),
                logOriginal = opt.optBoolean("lorig", false),
            ) } ?: SaveOptions(),
            mode = obj.optString("mode"),
            target = JsonValues.fromJson(obj.opt("tgt")) as? TargetRef,
            updateKeys = obj.optJSONArray("uk")?.let { array ->
                (0 until array.length()).map { array.optString(it) }
            },
            noteText = if (obj.has("nt") && !obj.isNull("nt")) obj.optString("nt") else null,
            files = obj.optJSONArray("files")?.let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { f ->
                    StoredFile(f.optInt("s"), f.optString("n"), f.optString("m"), f.optString("d"))
                } }
            } ?: emptyList(),
            background = obj.optBoolean("bg"),
            cleanup = obj.optJSONObject("cl")?.let { cl -> BgCleanup(
                sessionKey = cl.optString("sk"), draftId = cl.optString("di"),
                queueEntry = if (cl.has("qe") && !cl.isNull("qe")) cl.optString("qe") else null,
            ) },
        )
    }

    companion object {
        /** Sends tried for one entry before it needs the user's attention. */
        const val MAX_ATTEMPTS = 5
        private const val MAX_IMAGE = 1_500_000          // screenshot size cap for foreground sends
        private const val MAX_ITEMS = 30                 // waiting or stuck entries the queue holds
        /**
         * 86,400,000 ms is 24 hours, measured from the later of completedAt and enqueuedAt.
         */
        private const val DONE_TTL_MS = 86_400_000L      // how long finished entries are kept
    }
}
