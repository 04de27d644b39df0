/*
 * Runs as a Callable that fetches one model's fields_get and turns the field definitions into a
 * ModelDetails. The result holds the subject field, the notes field and its type, the line fields,
 * the required fields that cannot be filled in, whether message_ids exists, and the field count. A
 * probe older than one minute aborts with StaleFieldsException before any request is made. Fatal
 * ApiExceptions propagate, while other API failures and non-object replies give null. The choices
 * run in a fixed order: subject, then notes, then one pass over all fields.
 */
package app.menu2

import app.capture.model.ApiException
import app.rpc.OdooJson.jsonArray
import app.rpc.OdooJson.jsonObject
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Callable

/** Reads the fields_get of an entry's model and derives its [ModelDetails] from it. */
internal class FieldsLoader(
    private val clock: ProbeGroup,
    private val startedAt: Long,
    private val client: OdooMenuLoader,
    private val entry: CatalogEntry
) : Callable<ModelDetails?> {

    override fun call(): ModelDetails? {
        val model = entry.model
        // give up once a minute has passed since the probe started
        if ((clock.cache() as Number).toLong() - startedAt > 60_000L) {
            throw StaleFieldsException()
        }
        val f = try {
            client.client.callModelMethod(
                model, "fields_get", JSONArray(),
                jsonObject("attributes" to jsonArray(
                    "type", "string", "required", "readonly", "relation", "store"
                ))
            ) as? JSONObject
        } catch (e: ApiException) {
            // Only errors that isFatalError accepts leave the call; any other ApiException means
            // no details for this entry rather than a failed probe.
            if (client.isFatalError(e)) {
                throw e
            }
            return null
        }
        if (f == null) {
            return null
        }

        val keySet = f.keys().asSequence().toSet()
        var subjectField: String? = "subject"
        val subjectDef = if ("subject" in keySet) f.optJSONObject("subject") else null
        // A 'subject' field is kept only when it exists, is required and has type char or text;
        // e.g. an optional char subject is dropped and the fallbacks below run.
        if ("subject" !in keySet || subjectDef == null || !subjectDef.optBoolean("required") ||
            FieldSchema.getFieldType("subject", f) !in arrayOf("char", "text")
        ) subjectField = null
        // Models in RECORD_MODELS never get a subject field, whatever the check above found.
        if (model in FieldSchema.RECORD_MODELS) {
            subjectField = null
        } else {
            // first writable text field among the known name fields
            if (subjectField == null) {
                for (f2 in FieldSchema.NAME_FIELDS) {
                    if (f2 in keySet && FieldSchema.getFieldType(f2, f) in arrayOf("char", "text") &&
                        !(f.optJSONObject(f2)?.optBoolean("readonly", false) ?: false)
                    ) {
                        subjectField = f2
                        break
                    }
                }
            }
            // else any required, writable char field
            if (subjectField == null) {
                // Keys are walked in the order the JSONObject yields them, so the first matching
                // field wins.
                for (f2 in f.keys().asSequence()) {
                    if (f.optJSONObject(f2)?.optBoolean("required") == true &&
                        f.optJSONObject(f2)?.optString("type") == "char" &&
                        !(f.optJSONObject(f2)?.optBoolean("readonly") ?: false)
                    ) {
                        subjectField = f2
                        break
                    }
                }
            }
        }
        val keyList = f.keys().asSequence().toList()
        var notesField: String? = null
        // TEXT_FIELD_NAMES is a priority list: the notes field is the first listed field that
        // exists, is html, text or char, is not readonly, and whose (model, field) pair is not in
        // NOTE_FIELDS_BY_MODEL.
        for (f2 in FieldSchema.TEXT_FIELD_NAMES) {
            if (f2 !in keyList || FieldSchema.getFieldType(f2, f) !in arrayOf("html", "text", "char")) {
                continue
            }
            if (f.optJSONObject(f2)?.optBoolean("readonly", false) == true ||
                Pair(model, f2) in FieldSchema.NOTE_FIELDS_BY_MODEL
            ) {
                continue
            }
            notesField = f2
            break
        }
        val lineFields = mutableListOf<String>()
        val requiredUnsupported = mutableListOf<String>()
        for (f2 in keyList) {
            val def = f.optJSONObject(f2)
            if (def == null) {
                continue
            }
            // A missing store attribute counts as stored in both checks below, so only an explicit
            // store false excludes a field.
            val type = def.optString("type")
            // stored one2many fields matching the line-field pattern
            if (type == "one2many" && f2 !in FieldSchema.MESSAGE_FIELDS &&
                FieldSchema.LINE_FIELD_PATTERN.containsMatchIn(f2) &&
                def.optBoolean("store", true)
            ) {
                lineFields.add(f2)
            }
            // required, writable, stored fields of a type that cannot be filled in
            if (def.optBoolean("required") && type in FieldSchema.BINARY_TYPES &&
                !def.optBoolean("readonly") && def.optBoolean("store", true)
            ) {
                requiredUnsupported.add(f2)
            }
        }
        // With no notes field, the type is the empty string rather than null.
        val notesType = notesField?.let { FieldSchema.getFieldType(it, f) } ?: ""
        return ModelDetails(
            subjectField, notesField, notesType, lineFields, requiredUnsupported,
            "message_ids" in keyList, keyList.size
        )
    }
}
