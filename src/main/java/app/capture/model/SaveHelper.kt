/*
 * Validates a capture plan, lists the items a save will produce, and runs the save through
 * RecordSaver while a shared set of plan ids stops the same plan from saving twice at once. It
 * also builds the note body and source lines that record where a capture came from, and runs
 * recent-record searches and counts against Odoo. resolveAction turns the plan's requested mode
 * into the effective mode, and validatePlan, buildItems and save all rely on it. A
 * ConcurrentHashMap caches model ids per server, database and model.
 */
package app.capture.model

import app.capture.model.CaptureMode2 as CaptureMode
import app.company.CompanyContext
import app.query.SearchSpec
import outbox.DraftUtils as OdooUtils
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * Validates a [CapturePlan] and saves it to Odoo, and builds the note text
 * and source lines that go with a saved item.
 */
object SaveHelper {
    /** In-flight guard: prevents the same plan from saving twice concurrently. */
    @JvmField val inProgressIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * The match is a substring test on the whole key. So "keyword" and "barcode" are dropped along
     * with "token" and "password".
     */
    private val sensitiveKeyRegex = Regex(
        "(token|auth|session|sid|key|code|otp|pass|pwd|secret|sig|jwt|ticket|credential)",
        RegexOption.IGNORE_CASE
    )

    /** Cache of "server|database|model" -> ir.model id. */
    private val modelIdCache = ConcurrentHashMap<String, Int>()

    /** Heading placed above the source lines in a note body. */
    private const val SIGN = "— Source (Odoo Quick Capture) —"

    // -------------------------------------------------------------------------
    // Validation
    // -------------------------------------------------------------------------

    fun validatePlan(plan: CapturePlan): String? {
        // Checks run in order and the first failure's message is returned; null means the plan may
        // be saved.
        val data = plan.data
        val files = plan.files
        val type = plan.type
        val saveMode = resolveAction(plan)
        if (type.kind == ActionType.CALENDAR) return "This type is saved to Google Calendar, not to Odoo."
        // Allows 1 to 39 characters: one letter or digit, then up to 38 letters, digits,
        // underscores or hyphens.
        if (!Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,38}").matches(plan.planId)) return "Invalid save id."
        // A NEW save needs a target only when the type is active; every NOTE, UPDATE and ATTACH
        // save needs one.
        if ((saveMode == CaptureMode.NOTE || saveMode == CaptureMode.UPDATE || saveMode == CaptureMode.ATTACH || (saveMode == CaptureMode.NEW && type.active)) &&
            findTarget(plan) == null) {
            return "Choose the Odoo record this belongs to."
        }
        // Only reached with a non-null target for UPDATE, because the check above has already
        // rejected a missing one.
        if (saveMode == CaptureMode.UPDATE && type.model != null && findTarget(plan)?.model != type.model) {
            return "The chosen record is not a ${type.label.lowercase()}."
        }
        // For ATTACH, either a screenshot or at least one file is enough.
        if (saveMode == CaptureMode.ATTACH && files.isEmpty() && data == null) return "Choose at least one file."
        if (saveMode == CaptureMode.NOTE && getPlanText(plan).isEmpty()) return "There is no text to add as a note."

        // The item limit counts every planned item, including main, screenshot, each distinct
        // file, embed, log note and follow-up.
        val items = buildItems(plan)
        if (items.size > 40) {
            return "Too many items in one save (max 40)."
        }
        for (f in files) {
            if (f.bytes.isEmpty()) return "${f.name}: the file is empty."
            // 26214400 is 25 × 1048576, so a file of exactly 25 MB passes and one byte more fails.
            if (f.bytes.size > 26214400L) return "${f.name}: larger than 25 MB."
            FileTypes.checkAllowed(f.name)?.let { return it }
        }
        if (data != null) {
            if (data.size > 12582912L) return "The screenshot is larger than 12 MB."
        }
        // The total adds every file, duplicates included, to the screenshot; 31457280 is 30 ×
        // 1048576.
        val totalBytes = files.sumOf { it.bytes.size.toLong() } + (data?.size?.toLong() ?: 0L)
        if (totalBytes > 31457280L) {
            return "Attachments are too large in total (max about 30 MB). Remove some."
        }
        return null
    }

    /** Resolves a type's chosen target to a current TargetRef, if any. */
    fun findTarget(plan: CapturePlan): TargetRef? {
        // A target set directly on the plan wins over one stored under values["_target"].
        plan.target?.let { return it }
        return plan.values["_target"] as? TargetRef
    }

    /** Lists what a save will produce, in order. */
    fun buildItems(plan: CapturePlan): List<Choice> {
        val options = plan.options
        val type = plan.type
        val saveMode = resolveAction(plan)
        val data = plan.data
        val hasData = data != null
        val files = plan.files
        // Files with the same lazyContent become one item, and lazyContent also serves as that
        // item's id.
        val uniqueFiles = files.distinctBy { it.lazyContent }
        val allFiles = uniqueFiles.map { file ->
            Choice(file.lazyContent, "File attached: ${OdooUtils.truncate(40, file.name)}", file)
        }
        val targetPresent = plan.followUp != null
        // A follow-up step is listed only when the plan carries a follow-up and the type is
        // editable, and never for NOTE or ATTACH.
        val canMove = targetPresent && type.editable && saveMode != CaptureMode.NOTE && saveMode != CaptureMode.ATTACH
        val items = mutableListOf<Choice>()
        // Item order follows the save: for NOTE, the attachments come before the note, while
        // UPDATE and NEW start with the main record.
        when (saveMode) {
            CaptureMode.NOTE -> {
                if (hasData) items += Choice("shot", "Screenshot attached", null)
                items += allFiles
                items += Choice("main", "Note added", null)
            }
            CaptureMode.UPDATE -> {
                items += Choice("main", "${type.label} updated", null)
                if (hasData) items += Choice("shot", "Screenshot attached", null)
                items += allFiles
                if (canMove) items += Choice("follow", "Follow-up activity scheduled", null)
            }
            CaptureMode.ATTACH -> {
                if (hasData) items += Choice("shot", "Screenshot attached", null)
                items += allFiles
            }
            else -> {
                items += Choice("main", type.label, null)
                if (hasData) items += Choice("shot", "Screenshot attached", null)
                items += allFiles
                // Embedding the screenshot in the description applies only to CREATE types that
                // have a category and are not active.
                if (hasData && options.embedScreenshot && type.kind == ActionType.CREATE
                    && type.category != null && !type.active) {
                    items += Choice("embed", "Screenshot added to the description", null)
                }
                if (options.logNote && !type.active) items += Choice("lognote", "Log note in the chatter", null)
                if (canMove) items += Choice("follow", "Follow-up activity scheduled", null)
            }
        }
        return items
    }

    // -------------------------------------------------------------------------
    // The save
    // -------------------------------------------------------------------------

    fun save(
        client: OdooClient,
        plan: CapturePlan,
        store: PlanStore,
        progress: (String) -> Unit
    ): SaveSteps {
        val planId = plan.planId
        // Validation runs before the guard is taken, so an invalid plan never occupies the
        // in-progress set.
        validatePlan(plan)?.let { throw ApiException("VALIDATION", it) }

        // add returns false when the id is already present, so a second concurrent save of the
        // same plan fails at once.
        if (!inProgressIds.add(planId)) {
            throw ApiException("IN_PROGRESS", "A save is already in progress. Wait for it to finish.")
        }
        return try {
            RecordSaver(CompanyContext.applyPlanCompany(client, plan), plan, store, progress).run()
        } finally {
            // Removing the id in finally releases the guard whether RecordSaver returns or throws.
            inProgressIds.remove(planId)
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /** Marker tagging one step of a plan's save. */
    fun buildTag(step: String, plan: CapturePlan): String = "[OQC-OP:${plan.planId}.$step]"

    /**
     * Example: a NOTE-kind type with mode AUTO or NEW becomes NOTE; any other type with AUTO
     * becomes NEW; UPDATE and ATTACH pass through unchanged.
     */
    fun resolveAction(plan: CapturePlan): CaptureMode {
        val mode = plan.mode
        return if (plan.type.kind == ActionType.NOTE && (mode == CaptureMode.AUTO || mode == CaptureMode.NEW)) {
            CaptureMode.NOTE
        } else if (mode == CaptureMode.AUTO) {
            CaptureMode.NEW
        } else {
            mode
        }
    }

    @JvmStatic
    fun getModelId(model: String, client: OdooClient): Int {
        // The key includes the server and database so that ids from different Odoo instances never
        // mix.
        val key = "${client.serverUrl}|${client.database}|$model"
        return modelIdCache.getOrPut(key) {
            try {
                // First asks mail.activity.default_get for the res_model_id that Odoo fills in for
                // this model.
                val def = client.callKw(
                    "mail.activity", "default_get",
                    OdooUtils.jsonArray(OdooUtils.jsonArray("res_model_id", "res_model")),
                    OdooUtils.jsonObject(
                        "context" to OdooUtils.jsonObject(
                            "default_res_model" to model
                        )
                    )
                )
                // The field may come back as a plain number or as a many2one pair. For example,
                // [5, "Contact"] gives 5.
                val id = when (val v = (def as? JSONObject)?.opt("res_model_id")) {
                    is Number -> v.toInt()
                    is JSONArray -> v.optInt(0)
                    else -> null
                }
                // A missing, zero or negative id, or any exception from the call, falls through to
                // the ir.model lookup.
                if (id == null || id <= 0) null else id
            } catch (_: Throwable) { null } ?: run {
                // Fall back to looking the model up directly.
                val rows = client.searchRead(
                    "ir.model",
                    OdooUtils.jsonArray(OdooUtils.jsonArray("model", "=", model)),
                    listOf("id"), 1
                )
                // If this throws, getOrPut stores nothing, so a later call tries both lookups
                // again.
                if (rows.length() == 0) throw ApiException("UNSUPPORTED_MODULE", "Model $model is not available in this Odoo.")
                rows.getJSONObject(0).getInt("id")
            }
        }
    }

    /** The text a Note save will post. */
    fun getPlanText(plan: CapturePlan): String {
        // Order of preference: the plan's note, then values["body"], then the value under the
        // type's category key, then the captured original text, each trimmed.
        plan.note?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val values = plan.values
        val prefixes = listOf("body", plan.type.category.orEmpty())
        for (k in prefixes) {
            val v = values[k] as? String
            val t = v?.trim().orEmpty()
            if (t.isNotEmpty()) return t
        }
        return plan.source.originalText.trim()
    }

    /**
     * Either variant holds, in order: the user text, the source block, the original text when
     * shown separately, and the marker last.
     */
    fun buildNoteBody(
        userText: String, src: SourceInfo, hasAttachment: Boolean,
        marker: String, opts: SaveOptions, html: Boolean
    ): String {
        val maxOrig = opts.maxOriginalChars
        val t = userText.trim()
        val original = src.originalText.trim()
        // Compares only the first 400 normalized characters of the original, so a note that
        // already quotes the start of the capture does not repeat it.
        val wouldDuplicateOriginal =
            normalizeText(t).contains(normalizeText(original).take(400))

        // The original is shown separately only when both source and details are enabled.
        val showOriginalSeparately =
            opts.includeSource && opts.includeDetails && original.isNotEmpty() && !wouldDuplicateOriginal

        val sourceLines = buildSourceLines(src, hasAttachment, opts)

        if (!html) {
            val parts = ArrayList<String>()
            if (t.isNotEmpty()) parts += t
            if (sourceLines.isNotEmpty()) {
                parts += (listOf(SIGN) + sourceLines.map { "${it.first}: ${it.second}" }).joinToString("\n")
            }
            if (showOriginalSeparately) {
                // The length limit is clamped to 500..40000. For example, a setting of 100 becomes
                // 500 and 100000 becomes 40000.
                parts += "Original captured text:\n${OdooUtils.truncate(maxOrig.coerceIn(500, 40000), original)}"
            }
            parts += marker
            return parts.joinToString("\n\n")
        }

        val html2 = StringBuilder()
        // The text is escaped before newlines become <br/>, so the inserted tags survive while
        // user markup does not.
        if (t.isNotEmpty()) html2.append("<p>").append(OdooUtils.escapeHtml(t).replace("\n", "<br/>")).append("</p>")
        if (sourceLines.isNotEmpty()) {
            html2.append("<p><b>").append(OdooUtils.escapeHtml(SIGN)).append("</b><br/>")
                .append(sourceLines.joinToString("<br/>") {
                    "${OdooUtils.escapeHtml(it.first)}: ${OdooUtils.escapeHtml(it.second)}"
                })
                .append("</p>")
        }
        if (showOriginalSeparately) {
            html2.append("<p><b>Original captured text</b><br/>")
                .append(OdooUtils.escapeHtml(OdooUtils.truncate(maxOrig.coerceIn(500, 40000), original)).replace("\n", "<br/>"))
                .append("</p>")
        }
        // An empty paragraph keeps the HTML body from holding nothing but the marker comment.
        if (html2.isEmpty()) html2.append("<p><br></p>")
        html2.append(MarkerHtml.markerComment(marker))
        return html2.toString()
    }

    /**
     * Collapses every run of whitespace to one space and lowercases, so line breaks and case do
     * not affect the duplicate check.
     */
    fun normalizeText(s: String): String =
        s.replace(Regex("\\s+"), " ").trim().lowercase()

    /** Ids of up to 10 matching records, archived ones included. */
    fun searchRecordIds(rs: OdooClient, spec: SearchSpec, value: String): List<Int> {
        val domain = buildSearchDomain(spec, value)
        // active_test false makes the search include archived records.
        val rows = rs.searchRead(
            spec.model, domain, listOf("id"), 10,
            context = JSONObject(OdooUtils.jsonObject("active_test" to false).toString()).put("mco_scope", "every")
        )
        return (0 until rows.length()).map { rows.getJSONObject(it).getInt("id") }
    }

    /** Id of the first matching record, archived ones included. */
    fun findFirstRecordId(rs: OdooClient, spec: SearchSpec, value: String): Int? {
        val domain = buildSearchDomain(spec, value)
        val rows = rs.searchRead(
            spec.model, domain, listOf("id"), 1,
            context = JSONObject(OdooUtils.jsonObject("active_test" to false).toString()).put("mco_scope", "every")
        )
        return if (rows.length() == 0) null else rows.getJSONObject(0).getInt("id")
    }

    fun buildSearchDomain(spec: SearchSpec, value: String): JSONArray {
        // The domain is an implicit AND of the date limit, the spec's extra clauses and a
        // case-insensitive match on the label field.
        val domain = JSONArray()
        // Recent-only: created in the last 14 days.
        domain.put(
            OdooUtils.jsonArray(
                "create_date", ">=",
                Instant.now().minusSeconds(1209600L).atZone(ZoneId.of("UTC")).format(OdooUtils.DATE_TIME_FORMAT)
            )
        )
        spec.extra.forEach { domain.put(it) }
        domain.put(OdooUtils.jsonArray(spec.label, "ilike", value))
        return domain
    }

    /**
     * Uses the same domain and context as the searches; a reply that is not a number counts as 1.
     */
    fun countRecords(rs: OdooClient, spec: SearchSpec, value: String): Int {
        val domain = buildSearchDomain(spec, value)
        return (rs.callKw(
            spec.model, "search_count", OdooUtils.jsonArray(domain),
            OdooUtils.jsonObject(
                "context" to JSONObject(OdooUtils.jsonObject("active_test" to false).toString()).put("mco_scope", "every")
            )
        ) as? Number)?.toInt() ?: 1
    }

    /** Builds the source fields recorded with a saved item as (label, value, isUrl). */
    fun buildSourceLines(
        src: SourceInfo,
        hasAttachment: Boolean,
        opts: SaveOptions
    ): List<Triple<String, String, Boolean>> {
        // With includeSource off, no source lines are produced at all, including the capture time.
        if (!opts.includeSource) return emptyList()
        val lines = ArrayList<Triple<String, String, Boolean>>()
        fun add(label: String, value: String, url: Boolean) {
            // Blank values are skipped, and every other value is trimmed and cut to 600
            // characters.
            if (value.isBlank()) return
            lines += Triple(label, OdooUtils.truncate(600, value.trim()), url)
        }

        if (src.manual) {
            add("Source", "entered manually in Odoo Quick Capture", false)
        } else {
            val appName = src.appLabel.ifEmpty { "screen capture" }
            // The package name is appended only when details are enabled, for example "Mail
            // (com.example.mail)".
            val pkg = if (opts.includeDetails && src.packageName.isNotEmpty()) " (${src.packageName})" else ""
            add("Source", "$appName$pkg", false)
        }

        if (opts.includeUrl) {
            add("Page title", src.pageTitle, false)
            // Only http(s) URLs with a host; query parameters with sensitive-looking keys are dropped.
            val cleanUrl = buildString {
                try {
                    val u = java.net.URI(src.url.trim())
                    val scheme = u.scheme?.lowercase()
                    if (scheme == "http" || scheme == "https") {
                        val host = u.host
                        if (!host.isNullOrEmpty()) {
                            val params = u.rawQuery?.let { q ->
                                q.split("&").mapNotNull { pair ->
                                    if (pair.isEmpty()) return@mapNotNull null
                                    val k = pair.substringBefore("=")
                                    if (k.contains(sensitiveKeyRegex)) null else pair
                                }
                            } ?: emptyList()
                            // URI.port is -1 when the URL names no port, so no ":port" is added in
                            // that case.
                            val port = if (u.port > 0) ":${u.port}" else ""
                            val path = u.rawPath ?: ""
                            append("$scheme://${host.lowercase()}$port$path")
                            if (params.isNotEmpty()) append("?${params.joinToString("&")}")
                        }
                    }
                } catch (_: Exception) {}
            }.let { OdooUtils.truncate(300, it) }
            add("URL", cleanUrl, true)
        }

        if (opts.includeDetails) {
            add("From", src.sender, false)
            add("Subject", src.subject, false)
            add("Chat", src.chat, false)
            add("Capture method", src.method, false)
            // The screenshot line appears only with details enabled and an attachment present.
            if (hasAttachment) add("Screenshot", "attached to this record", false)
        }

        // The capture time is formatted in the device's default time zone, to the minute.
        val when2 = java.time.Instant.ofEpochMilli(src.capturedAtMillis)
            .atZone(java.time.ZoneId.systemDefault())
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        add("Captured", when2, false)
        add("Captured by", src.capturedBy, false)

        return lines
    }
}
