/*
 * Builds a record's chatter history and stage picker through OdooClient, and writes a new stage.
 * loadMessages reads up to 12 newest mail.message rows, fetches their tracking values and
 * attachments in parallel through TaskRunner, and turns them into at most 6 HistoryLine entries.
 * loadStageInfo looks the model up in StageLinks.stageFields, reads the record's stage, project,
 * priority and probability, and builds a domain that narrows stages to the project; loadStages
 * then reads and maps the options. Both readers retry once in a reduced form after an ApiException
 * and rethrow codes in IGNORED_ERRORS rather than falling back.
 */
package app.odoo.sync

import app.activity.htmlToText
import app.activity.stripCodeMarkers
import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.capture.model.TaskRunner
import outbox.DraftUtils.jsonArray
import outbox.DraftUtils.jsonObject
import outbox.DraftUtils.truncate
import org.json.JSONArray
import org.json.JSONObject

/** Error codes that are rethrown instead of being answered with a fallback read. */
@JvmField internal val IGNORED_ERRORS = setOf(
    "NETWORK", "TIMEOUT",
    "LOGGED_OUT", "SESSION_CHANGED",
)

/** Sets a record's stage with a plain `write` on its model. */
internal fun writeStage(client: OdooClient, model: String, recordId: Int, stageId: Int) {
    // The arguments are the id list [recordId] followed by the values object {stage_id: stageId};
    // the call's return value is not used.
    client.callMethod(model, "write", jsonArray(jsonArray(recordId), jsonObject("stage_id" to stageId)))
}

/** Most recent chatter lines for this record: messages, notes and tracked changes. */
internal fun loadMessages(client: OdooClient, model: String, resId: Int): List<HistoryLine> {
    // Matches every message whose model and res_id equal this record, which is the record's
    // chatter.
    val domain = jsonArray(jsonArray("model", "=", model), jsonArray("res_id", "=", resId))
    val base = listOf("date", "author_id", "body",
        "message_type", "subtype_id")
    // The first read asks for tracking and attachment ids on the 12 highest ids; any other
    // ApiException triggers one retry with only the base fields.
    val messages = try {
        client.searchReadPage(
            "mail.message", domain,
            base + listOf("tracking_value_ids", "attachment_ids"),
            limit = 12, order = "id desc",
        )
    } catch (e: ApiException) {
        if (e.code in IGNORED_ERRORS) throw e
        // Retry without the tracking and attachment fields.
        try {
            client.searchReadPage("mail.message", domain, base, limit = 12, order = "id desc")
        } catch (e2: ApiException) {
            if (e2.code in IGNORED_ERRORS) throw e2
            // If the retry also fails with a code outside IGNORED_ERRORS, the history is empty
            // rather than an error.
            return emptyList()
        }
    }
    // The sets drop ids that several messages share and keep first-seen order; optInt puts 0 in
    // for non-numeric entries.
    val trackingIds = LinkedHashSet<Int>(); val attachmentIds = LinkedHashSet<Int>()
    for (i in 0 until messages.length()) {
        val m = messages.getJSONObject(i)
        m.optJSONArray("tracking_value_ids")?.let { a -> for (j in 0 until a.length()) trackingIds += a.optInt(j) }
        m.optJSONArray("attachment_ids")?.let { a -> for (j in 0 until a.length()) attachmentIds += a.optInt(j) }
    }
    // Tracking values (result 0) and attachments (result 1) are read together.
    val fetches = TaskRunner.invokeAll(
        listOf(
            TrackingValueQuery(trackingIds, client, 0),
            TrackingValueQuery(attachmentIds, client, 1),
        ),
        parallel = true,
    )
    // Results are read by position, so the task list above must keep tracking at index 0 and
    // attachments at 1; the casts throw if a task yields anything but a JSONArray.
    val trackingValues = fetches[0] as JSONArray
    val attachments = fetches[1] as JSONArray
    val baseUrl = client.baseUrl.trimEnd('/')
    // JSON false read with optString gives "false", which is mapped to empty; for example,
    // attachment 42 with name false becomes "File 42" with url ending
    // /web/content/42?download=true.
    val fileById = buildMap<Int, ChatterFile> {
        for (i in 0 until attachments.length()) {
            val a = attachments.optJSONObject(i) ?: continue
            val id = a.optInt("id")
            put(id, ChatterFile(id,
                name = a.optString("name").let { if (it == "false") "" else it }.ifBlank { "File $id" },
                mimetype = a.optString("mimetype").takeIf { it != "false" }.orEmpty(),
                size = a.optLong("file_size"),
                url = "$baseUrl/web/content/$id?download=true"))
        }
    }
    val trackingByMsg = mutableMapOf<Int, MutableList<JSONObject>>()
    for (i in 0 until trackingValues.length()) {
        val t = trackingValues.optJSONObject(i) ?: continue
        // mail_message_id may arrive as an [id, name] pair or a bare number; any other shape is
        // grouped under key 0.
        val mid = (t.opt("mail_message_id") as? JSONArray)
            ?.optInt(0) ?: (t.opt("mail_message_id") as? Number)?.toInt() ?: 0
        trackingByMsg.getOrPut(mid) { mutableListOf() } += t
    }
    val out = mutableListOf<HistoryLine>()
    for (i in 0 until messages.length()) {
        val m = messages.optJSONObject(i) ?: continue
        // author_id is an [id, name] pair, so the name sits at index 1; a false author gives an
        // empty name.
        val who = (m.opt("author_id") as? JSONArray)?.optString(1).orEmpty()
        val date = m.optString("date").takeIf { it != "false" }.orEmpty()
        // Tracked changes attached to this message become their own "activity" lines.
        val tracked = trackingByMsg[m.optInt("id")]
        val files = m.optJSONArray("attachment_ids")
            ?.let { a -> (0 until a.length()).mapNotNull { fileById[a.optInt(it)] } }.orEmpty()
        // A message with tracking values yields one line per value, and its body and files are
        // skipped by the continue below.
        if (!tracked.isNullOrEmpty()) {
            for (t in tracked) {
                // Field label without its " (...)" suffix, else field_desc, else "Field".
                val fieldLabel = (t.opt("field_id") as? JSONArray)
                    ?.optString(1)?.takeIf { !it.isNullOrBlank() }?.substringBefore(" (")
                    ?: t.optString("field_desc").takeIf { it.isNotBlank() && it != "false" } ?: "Field"
                // For example, old "New" and new "Won" on label "Stage" give "Stage: New → Won" of
                // kind STAGE; only a new value gives "Stage: Won"; neither gives "Stage changed".
                val oldV = t.optString("old_value_char").takeIf { it.isNotBlank() && it != "false" }.orEmpty()
                val newV = t.optString("new_value_char").takeIf { it.isNotBlank() && it != "false" }.orEmpty()
                val isStage = fieldLabel.equals("Stage", true) ||
                    fieldLabel.equals("stage_id", true)
                val kind = if (isStage) ActivityKind.STAGE else ActivityKind.CHANGE
                val body = when {
                    oldV.isNotEmpty() && newV.isNotEmpty() -> "$fieldLabel: $oldV → $newV"
                    newV.isNotEmpty() -> "$fieldLabel: $newV"
                    else -> "$fieldLabel changed"
                }
                out += HistoryLine(kind, body, who, date, emptyList(), m.optInt("id"))
            }
            continue
        }
        // The HTML body becomes text, has code markers removed, and goes through truncate with
        // 600; blank or "false" bodies become empty.
        val body = m.optString("body").takeIf { it.isNotBlank() && it != "false" }?.let {
            truncate(600, stripCodeMarkers(htmlToText(it)))
        } ?: ""
        val type = m.optString("message_type")
        val subtype = (m.opt("subtype_id") as? JSONArray)?.optString(1).orEmpty()
        // Lines with neither text nor files are kept only as notifications whose subtype is not
        // blank, Note or Discussions; the subtype name becomes the text, STAGE when it contains
        // "stage".
        if (body.isEmpty() && files.isEmpty()) {
            if (type == "notification" && subtype.isNotBlank() && !subtype.equals("Note", true) &&
                !subtype.equals("Discussions", true)) {
                out += HistoryLine(
                    if (subtype.contains("stage", true)) ActivityKind.STAGE else ActivityKind.OTHER,
                    subtype, who, date, emptyList(), m.optInt("id"))
            }
            continue
        }
        // A Note or Notes subtype wins over message_type, so a comment posted as a note counts as
        // NOTE.
        val kind = when {
            subtype.equals("Note", true) || subtype.equals("Notes", true) -> ActivityKind.NOTE
            type == "comment" -> ActivityKind.MESSAGE
            else -> ActivityKind.OTHER
        }
        // Files-only messages still show — labelled by their kind so they don't read as blank.
        val prefix = when (kind) {
            ActivityKind.NOTE -> "Note"
            ActivityKind.MESSAGE -> "Message"
            else -> ""
        }
        // For example, MESSAGE with body "Hi" gives "Message: Hi", NOTE without body gives "Note",
        // and OTHER without body gives "Files".
        val text = if (body.isEmpty()) prefix.ifEmpty { "Files" }
                   else if (prefix.isEmpty()) body else "$prefix: $body"
        out += HistoryLine(kind, text, who, date, files, m.optInt("id"))
    }
    // The cap applies after tracking lines are expanded, so the 6 lines can come from fewer than
    // 12 messages, newest first.
    return out.take(6)
}

/**
 * Current stage of the record and the stages it can move to. Empty when the model has no
 * stage model.
 */
internal fun loadStageInfo(client: OdooClient, model: String, recordId: Int): StageChoices {
    // Without a StageSpec or stageModel for the model, the result has stage 0, empty names, no
    // options and null probability.
    val stagesModel = ((StageLinks.stageFields as Map<*, *>)[model] as StageSpec?)?.stageModel ?: return StageChoices(0, "", emptyList(), "", null)
    val projectField = ((StageLinks.stageFields as Map<*, *>)[model] as StageSpec?)?.recordField
    // Field metadata is optional; without it priority and probability are not read.
    val fieldInfo = runCatching { client.fieldsGet(model) }.getOrNull()
    val recordFields = buildList {
        add("stage_id")
        if (projectField != null) add(projectField)
        for (f in listOf("priority", "probability")) if (fieldInfo?.has(f) == true) add(f)
    }
    val rec = client.searchRead(model, listOf(recordId), recordFields).optJSONObject(0)
    val stageField = rec?.opt("stage_id") as? JSONArray
    // When stage_id is false or the record is missing, current falls back to (0, "").
    val current = stageField?.let { Pair(it.optInt(0), it.optString(1)) } ?: Pair(0, "")
    // Stages are narrowed to the record's project; outside project.task the shared ones
    // (no project) are offered as well.
    val projectId = projectField?.let { (rec?.opt(it) as? JSONArray)?.optInt(0) } ?: 0
    // Field names of the stage model; when fieldsGet fails the set is empty, refKey ends up null
    // and no filter is applied.
    val stageFields = runCatching { client.fieldsGet(stagesModel).keys().asSequence().toSet() }
        .getOrDefault(emptySet())
    val refKey = ((StageLinks.stageFields as Map<*, *>)[model] as StageSpec?)?.stageFields?.firstOrNull { it in stageFields }
    // With refKey R: project.task in project 7 gives [[R,"in",[7]]]; another model gives
    // ["|",[R,"=",false],[R,"in",[7]]]; another model without a project gives [[R,"=",false]];
    // project.task without a project, or a null refKey, gives an empty domain.
    val projectDomain = when {
        refKey == null -> null
        projectId <= 0 ->
            if (model == "project.task") null else jsonArray(jsonArray(refKey, "=", false))
        else -> if (model == "project.task")
            jsonArray(jsonArray(refKey, "in", jsonArray(projectId)))
        else jsonArray("|",
                jsonArray(refKey, "=", false),
                jsonArray(refKey, "in", jsonArray(projectId)))
    } ?: JSONArray()
    val fields = buildList {
        add("name")
        // These optional columns are requested only when the stage model has them.
        for (f in listOf("fold", "is_won", "hired_stage", "requirements"))
            if (f in stageFields) add(f)
    }
    // A non-listed failure is retried with an empty domain, and a second failure leaves the option
    // list empty.
    val stages = try {
        loadStages(client, stagesModel, fields, stageFields, current, projectDomain)
    } catch (e: ApiException) {
        if (e.code in IGNORED_ERRORS) throw e
        // Retry without the project filter.
        try {
            loadStages(client, stagesModel, fields, stageFields, current, JSONArray())
        } catch (e2: ApiException) {
            if (e2.code in IGNORED_ERRORS) throw e2
            emptyList()
        }
    }
    // A false or null priority becomes "", and any other value is passed on as its string.
    val priority = rec?.opt("priority")?.let {
        if (it == false || it == JSONObject.NULL) null else it.toString()
    } ?: ""
    // Probability stays null unless the record returns a number for it.
    val probability = (rec?.opt("probability") as? Number)?.toDouble()
    return StageChoices(current.first, current.second, stages, priority, probability)
}

/** Read + model the stage option list under a domain. Shared by the project-narrowed and fallback reads. */
private fun loadStages(
    client: OdooClient, stagesModel: String, fields: List<String>,
    stageFields: Set<String>, current: Pair<Int, String>, domain: JSONArray,
): List<StageOption> {
    // Reads up to 40 stages, ordered by sequence then id when the model has a sequence field.
    val sl = client.searchReadPage(
        stagesModel, domain, fields, limit = 40,
        order = if ("sequence" in stageFields) "sequence, id" else "id",
    )
    // getJSONObject throws on a non-object row, unlike the optJSONObject reads used for messages.
    val rows = ArrayList<JSONObject>(sl.length()); for (i in 0 until sl.length()) rows.add(sl.getJSONObject(i))
    // A stage counts as won when is_won or hired_stage is true; getInt("id") throws if a row has
    // no id.
    return rows.map { s ->
        StageOption(
            id = s.getInt("id"), name = s.optString("name"),
            current = s.getInt("id") == current.first,
            folded = s.optBoolean("fold", false),
            won = s.optBoolean("is_won", false) || s.optBoolean("hired_stage", false),
            requirements = s.optString("requirements").takeIf { it != "false" }.orEmpty(),
        )
    }
}
