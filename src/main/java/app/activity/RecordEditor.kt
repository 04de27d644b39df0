package app.activity

import app.dispatch.OdooHelper
import app.domain2.ApiClient
import app.domain2.Choice
import app.domain2.ExpressionEvaluator
import app.domain2.FieldDef
import app.domain2.FormParser
import app.domain2.PropVal
import app.domain2.RecordData
import app.domain2.RecordSync
import app.domain2.SaveResult
import app.domain2.SaveResult.Status as SaveStatus
import java.time.LocalDateTime
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import text.escapeHtml

/**
 * Reads [requested] (plus write_date) of the session's record from Odoo into a
 * fresh copy of the session's data.
 */
@Throws(JSONException::class, ApiException::class)
internal fun readFields(api:ApiClient, sync:RecordSync, requested:List<String>):OdooHelper {
    val model = sync.modelName
    val items = try {
        api.readRecord(sync.version, model, requested + "write_date")
    } catch (ex: ApiException) {
        // A missing or forbidden record is final; anything else is retried
        // without write_date.
        if (ex.normalizedCode() == "MISSING_RECORD" || ex.normalizedCode() == "ACCESS_DENIED") throw ex
        // Only this retry's failure reaches the caller; a MISSING_RECORD or ACCESS_DENIED from the
        // first read never gets here.
        api.readRecord(sync.version, model, requested)
    }
    val store = sync.store
    // A separate RecordData parses the row, so the session's values change only when the result is
    // passed to applyToRecord.
    val fresh = RecordData(store.fieldDefs, store.dependencies, store.timeZone)
    fresh.loadRow(items)
    return OdooHelper(
        data     = requested.associateWith { fresh.values[it] },
        updateTime = items.getNonNullString("write_date"),
        payload  = HashMap(fresh.htmlValues))
}

/**
 * Fold values read from Odoo ([origin]) for [chosen] into the session, along
 * with the record's write date. Without [origin], only the html fields of
 * [chosen] are rebuilt from the editor's text. Ends with a new snapshot.
 */
internal fun applyToRecord(sync:RecordSync, origin:OdooHelper?, chosen:List<String>) {
    if (origin != null) {
        val held = sync.store.htmlValues
        for (f in chosen) {
            sync.store.values[f] = origin.data[f]
            // Html is replaced only when the read produced it; otherwise the field keeps its
            // previous html.
            origin.payload[f]?.let { held[f] = it }
        }
        // An empty write date keeps the previous one.
        val prefix = origin.updateTime.ifEmpty { sync.filePrefix }
        sync.filePrefix = prefix
    } else {
        for (f in chosen) {
            if (sync.store.fieldDefs[f]?.type == "html") {
                val s = sync.store.values[f] as? String
                // Escaping runs before newlines become <br/>, so the inserted tags are not escaped
                // while the user's own markup is. A null value gives empty html.
                val bar = if (s != null) "<p>" + s.escapeHtml().replace("\n", "<br/>") + "</p>" else ""
                sync.store.htmlValues[f] = bar
            }
        }
    }
    sync.store.saveSnapshot()
}

/**
 * Write only the fields that changed, verify Odoo stored each one, and end
 * with the editor holding what Odoo now holds. A changed field whose server
 * value moved since the edit session opened is a conflict: [confirm] = false
 * stops the save with CONFLICT; [confirm] = true writes the user's values
 * anyway.
 */
@Throws(JSONException::class, ApiException::class)
internal fun saveEdits(api:ApiClient, sync:RecordSync, confirm:Boolean):SaveResult {
    require(sync.version > 0) { "not an edit session" }
    val store = sync.store
    val current = store.values
    val fieldDefs = store.fieldDefs
    val saved = store.savedValues

    // Stored, editable (or force-saved) fields that differ from the snapshot.
    val changed: List<String> = if (saved == null) emptyList() else {
        val context = store.evalContext()
        val result = ArrayList<String>()
        for ((name, def) in fieldDefs) {
            if (FormParser.systemFields.contains(name) || FormParser.skippedFieldTypes.contains(def.type)
                    || !def.stored || !current.containsKey(name)) continue
            val conditions = store.dependencies[name] ?: emptyList()
            val forced = conditions.any { it.forceSave }
            // Readonly when flagged so, or when every one of its conditions holds.
            val writable = !def.readonly &&
                    (conditions.isEmpty() || conditions.any { !ExpressionEvaluator.evalBoolean(it.expression, context) })
            if (!writable && !forced) continue
            if (!RecordData.valuesEqual(def, saved[name], current[name])) result.add(name)
        }
        result
    }

    if (changed.isEmpty()) return SaveResult(SaveStatus.NO_CHANGES, emptyList())

    val original = store.savedValues ?: emptyMap()

    // One read serves the conflict check and, when nothing needs writing,
    // the fold-back into the session.
    val fetched = readFields(api, sync, changed)
    val toWrite = ArrayList<String>()
    val conflicts = ArrayList<Choice>()
    for (name in changed) {
        val def     = fieldDefs.getValue(name)
        val theirs  = fetched.data[name]
        // The server already holds the user's value, so the field is neither written nor a
        // conflict.
        if (!RecordData.valuesEqual(def, theirs, store.getValue(name))) {
            // Untouched on their side - write ours.
            if (RecordData.valuesEqual(def, theirs, original[name])) {
                toWrite.add(name)
                continue
            }
            conflicts.add(Choice(
                extra  = name,
                label  = sync.labelFor(name),
                key      = displayValue(def, store.getValue(name)),
                help     = displayValue(def, theirs)))
            // A conflicting field is also queued, but it is written only when confirm is true.
            toWrite.add(name)
        }
    }

    if (conflicts.isNotEmpty() && !confirm) return SaveResult(SaveStatus.CONFLICT, emptyList(), conflicts)
    // Every changed field already matched the server, so the read is folded back in place of a
    // write.
    if (toWrite.isEmpty()) {
        applyToRecord(sync, fetched, changed)
        return SaveResult(SaveStatus.NO_CHANGES, emptyList())
    }

    val values = JSONObject()
    for (name in toWrite) {
        val value = store.getValue(name)
        val def = fieldDefs[name]
        // Each value in the form Odoo's write() expects.
        val json: Any? = if (def == null) null else when (def.type) {
            "properties"  -> RecordValues.toJson(
                                (value as? List<*> ?: emptyList<PropVal>()).filterIsInstance<PropVal>(), store.timeZone)
            "html"        -> (value as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                                "<p>" + it.escapeHtml().replace("\n", "<br/>") + "</p>"
                            } ?: false
            "boolean"     -> value == true
            "many2one"    -> (value as? IdNameRecord)?.recordId ?: false
            "many2many"   -> JSONArray().put(
                                JSONArray().put(6).put(0).put(
                                    JSONArray((value as? List<*> ?: emptyList<IdNameRecord>())
                                        .filterIsInstance<IdNameRecord>()
                                        .map { it.recordId })))
            "datetime"    -> (value as? LocalDateTime)?.let { store.formatUtc(it) } ?: false
            "integer"     -> RecordData.toNumber(value, true)?.toLong() ?: false
            "float","monetary" -> RecordData.toNumber(value, false)?.toDouble() ?: false
            else          -> (value as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: false
        }
        // many2many sends the replace-all command, for example [[6,0,[3,7]]]. A blank html or text
        // value sends false, which clears the field.
        values.put(name, json)
    }
    val model = sync.modelName
    // If this write throws, the session is left untouched: no fold-back and no new snapshot.
    api.writeRecord(sync.version, model, values)

    // Verify Odoo actually stored what was sent. Best-effort - the write
    // already succeeded.
    val stored = try { readFields(api, sync, changed) } catch (e: ApiException) { null }
    val failures = ArrayList<String>()
    if (stored != null) {
        for (name in toWrite) {
            val def = fieldDefs.getValue(name)
            // This check must run before applyToRecord, which overwrites the editor's values with
            // the stored ones.
            if (!RecordData.valuesEqual(def, stored.data[name], store.getValue(name)))
                failures += "${sync.labelFor(name)}: Odoo stored " +
                        "\"${displayValue(def, stored.data[name])}\" instead of " +
                        "\"${displayValue(def, store.getValue(name))}\"."
        }
        applyToRecord(sync, stored, changed)
    } else {
        // Couldn't read back: only rebuild the html of the editor's values.
        applyToRecord(sync, null, changed)
    }
    // Mismatches are returned as messages, while the status stays SAVED.
    return SaveResult(SaveStatus.SAVED, toWrite, notes = failures)
}

/**
 * Human display of one field value for conflicts and verification messages.
 */
internal fun displayValue(field:FieldDef, value:Any?):String = when(field.type) {
    "selection"  -> field.selection.firstOrNull { it.first == value?.toString() }?.second ?: value?.toString() ?: ""
    "boolean"    -> if (value == true) "Yes" else "No"
    "many2one"   -> (value as? IdNameRecord)?.recordName ?: ""
    "many2many"  -> (value as? List<*> ?: emptyList<IdNameRecord>())
                        .filterIsInstance<IdNameRecord>().joinToString(", ") { it.recordName }
    "datetime"   -> (value as? LocalDateTime)?.toString()?.replace('T', ' ') ?: ""
    else -> value?.toString() ?: ""

}.ifBlank { "(empty)" }
