/*
 * Keeps the edit-session state for one record held in a RecordData store and turns it into server
 * payloads. Incoming values flow through collectChanged or resolveByName into the store, user
 * edits go through markWritten, and required fields queued in toFetch are sent by flushPending and
 * merged back by applyResult. The dirty flag marks a request in flight: flushPending starts no
 * other request until applyResult clears it, and edits made meanwhile are kept in pendingKeys so
 * the answer cannot overwrite them. Placeholder names starting with "#" are filled later by
 * runAll, and toJson builds the save payload.
 */
package app.domain2

import app.activity.RecordValues
import app.dispatch.AppServices
import app.domain.ApplicantFields
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.capture.model.ModelInfo
import app.capture.model.TaskRunner
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils
import app.profile.PayloadWrapper
import app.ui.PayloadHolder
import java.time.LocalDateTime
import java.time.format.DateTimeParseException

/**
 * Every method reads and writes field values through store; idKey names the field whose value
 * toJson reports as the bundle name instead of putting it in the payload.
 */
class RecordSync(
    val modelName: String,
    val context: ViewBundle,
    val locale: AppServices,
    val store: RecordData,
    val extra: JSONObject,
    val idKey: String
) {
    /**
     * Maps a field to the tag of where its current value came from; "extracted" and "suggested"
     * mark auto-filled values that collectChanged may replace or clear, and markWritten removes
     * the entry once the user writes the field.
     */
    val pendingValues: HashMap<String, String> = HashMap()
    /**
     * Fields the user has written; collectChanged and resolveByName never overwrite these.
     */
    val touched: LinkedHashSet<String> = LinkedHashSet()
    /**
     * Required fields waiting to be sent by flushPending; insertion order is kept and duplicates
     * collapse.
     */
    val toFetch: LinkedHashSet<String> = LinkedHashSet()
    /**
     * Fields written while a request is in flight; flushPending replaces it with a fresh set and
     * applyResult restores their values over the server's answer.
     */
    var pendingKeys: HashSet<String> = HashSet()
    var prefix: String = ""
    /** [prefix] under the name the edit session uses: the record's write_date at the last read. */
    var filePrefix: String
        get() = prefix
        set(value) { prefix = value }
    val ignored: LinkedHashSet<String> = LinkedHashSet()
    /**
     * Loose values toJson adds when no field in the payload already has that key.
     */
    val extraValues: LinkedHashMap<String, Any?> = LinkedHashMap()
    val processed: LinkedHashSet<String> = LinkedHashSet()
    /**
     * True from flushPending until applyResult, that is, while a request is in flight.
     */
    var dirty: Boolean = false
    var version: Int = 0
    var searchText: String = ""
    var label: String? = null
    /**
     * Replaces display names of relational fields pointing at model, using the id-to-name map
     * names. A blank or missing name keeps the old record; for list values, elements that are not
     * IdNameRecord are dropped as the list is rebuilt.
     */
    fun applyNameUpdates(model: String, names: Map<Int, String>) {
        val v = store.values
        store.fieldDefs.entries.forEach { entry ->
            if (entry.value.comodel == model) {
                val current = v[entry.key]
                if (current is IdNameRecord) {
                    val t = names[current.recordId]?.ifBlank { null }
                    if (t != null) v[entry.key] = IdNameRecord(current.recordId, t)
                } else if (current is List<*>) {
                    v[entry.key] =
                        current.filterIsInstance<IdNameRecord>()
                            .map { n -> val t = names[n.recordId]?.ifBlank { null }; if (t != null) IdNameRecord(n.recordId, t) else n }
                }
            }
        }
    }
    /**
     * Merges incoming values into the store without touching user work and returns the keys it
     * changed. A field is filled only when it is empty, its value was auto-filled, it is a
     * selection with no recorded source, it is a numeric field with no source that reads as zero,
     * or it is the start datetime with no source. sourceFor supplies the tag stored in
     * pendingValues for each filled key.
     */
    fun collectChanged(map: Map<String, Any?>, sourceFor: (String) -> String, clearStale: Boolean): ArrayList<String> {
        val data = store
        val defs = data.fieldDefs
        val changed = ArrayList<String>()
        val written = touched
        val sources = pendingValues
        if (clearStale) {
            // Drop auto-filled values the incoming data no longer supplies
            for ((key, source) in sources.toList()) {
                // Only "extracted" or "suggested" values the user has not written are candidates;
                // && binds tighter than ||, so a written key is skipped whatever its tag.
                if (source != "extracted" && source != "suggested" || key in written) continue
                val fieldDef = defs[key] ?: continue
                // Relational, boolean and selection values are kept even when the incoming map
                // omits them.
                if (fieldDef.type in listOf("selection", "boolean", "many2one", "many2many")) continue
                val current = map[key]
                // The value is kept while the map still supplies something other than null or a
                // blank string.
                if (current != null && (current !is String || !current.isBlank())) continue
                data.setValue(null, key)
                sources.remove(key)
                changed.add(key)
            }
        }
        for ((key, source) in map) {
            val f = defs[key] ?: continue
            // Relational and boolean fields are never filled here, and null or blank incoming
            // values never overwrite anything.
            if (f.readonly || f.type in FormParser.skippedFieldTypes || f.type == "many2one" || f.type == "many2many" || f.type == "boolean" || source == null || (source is String && source.isBlank())
            ) continue
            if (key in written) continue
            val dep = data.dependencies[key].orEmpty()
            // Only fields with at least one dependency entry not yet consumed are filled, apart
            // from those ApplicantFields.isPartnerName accepts for this model.
            if (!dep.any { !it.consumed } && !ApplicantFields.isPartnerName(modelName, key)) continue
            val src = sources[key]
            // A stored zero counts as empty: "0,00" becomes "0.00" and parses to 0.0, so the
            // incoming number replaces it.
            val zeroNumber = src == null &&
                    (f.type == "float" || f.type == "monetary" || f.type == "integer") &&
                    (data.getValue(key) as? String)?.trim()?.replace(",", ".")?.toDoubleOrNull() == 0.0
            val forceOverwrite = src == null &&
                    f.type == "datetime" &&
                    (key == "start")
            val isSystemSetDefault = src == "extracted" || src == "suggested" ||
                    (f.type == "selection" && src == null)
            if (!data.isEmptyValue(key) && !zeroNumber && !isSystemSetDefault && !forceOverwrite) continue
            // Values coerceValue rejects, such as a selection key not among the field's options,
            // leave the field unchanged.
            val parsed = coerceValue(f, source) ?: continue
            data.setValue(parsed, key)
            sources[key] = sourceFor(key)
            changed.add(key)
        }
        return changed
    }
    /**
     * Starts a request for the queued required fields: returns their names with a payload of every
     * stored value, or null when a request is already in flight or nothing is queued. The queue is
     * cleared and dirty set here, so the pair has to be passed to applyResult once the answer
     * arrives.
     */
    fun flushPending(): Pair<List<String>, JSONObject>? {
        if (dirty || toFetch.isEmpty()) return null
        val list: List<String> = toFetch.toList()
        toFetch.clear()
        dirty = true
        // Edits from now until applyResult are tracked against this request.
        pendingKeys = HashSet()
        val v = store.values
        val out: JSONObject = JSONObject()
        // Unset values are sent as false; many2many goes out as the nested replace command, so
        // records 3 and 5 give [[6,0,[3,5]]].
        store.fieldDefs.entries.forEach { entry ->
            if (entry.key in FormParser.systemFields) return@forEach
            if (entry.value.type in FormParser.skippedFieldTypes) return@forEach
            if (!v.containsKey(entry.key)) return@forEach
            val current = v[entry.key]
            when (entry.value.type) {
                "many2one" -> out.put(entry.key, (current as? IdNameRecord)?.recordId ?: false)
                "many2many" -> out.put(
                    entry.key, JSONArray().put(
                        JSONArray().put(6).put(0).put(
                            JSONArray(
                                (current as? List<*> ?: emptyList<Any>()).filterIsInstance<IdNameRecord>()
                                    .map { it.recordId })
                        )
                    )
                )
                "datetime" -> out.put(
                    entry.key,
                    (current as? LocalDateTime)?.let { store.formatUtc(it) } ?: false)
                "monetary", "float" -> out.put(entry.key, RecordData.run { current.toNumber(false) } ?: false)
                "integer" -> out.put(entry.key, RecordData.run { current.toNumber(true) } ?: false)
                "boolean" -> out.put(entry.key, current == true)
                "properties" -> {
                    val propList = (current as? List<*> ?: emptyList<Any>()).filterIsInstance<PropVal>()
                    out.put(entry.key, RecordValues.toJson(propList, store.timeZone))
                }
                else -> out.put(
                    entry.key, if (current == null || (current is String && current.isEmpty())) false else {
                        current.toString()
                    })
            }
        }
        return Pair(list, out)
    }
    /**
     * Writes the server's values into the store, then puts back the values of every requested
     * field and every field edited since flushPending. Domains the answer carries are cached as
     * resolved and removed from the unresolved set.
     */
    fun applyResult(request: Pair<List<String>, JSONObject>, res: OnchangeResult): PayloadWrapper {
        // Values written while the request was in flight win over the server's answer
        val sent = (request.first + pendingKeys).associateWith { store.getValue(it) }
        val updated = store.updateValues(res.value)
        sent.forEach { (k, v) -> store.setValue(v, k) }
        for ((key, value) in res.domains) {
            store.resolvedCache[key] = value
            store.unresolved.remove(key)
        }
        dirty = false
        // If the server updated fields a and b and a was requested, only b is reported as changed.
        val changed = updated.filter { it !in sent.keys }.toSet()
        return PayloadWrapper(changed, 6, res.warning)
    }
    /**
     * Prefers the first non-blank label among the field's dependency entries, then the field
     * definition's label, then the raw name.
     */
    fun labelFor(name: String): String {
        return store.dependencies[name].orEmpty()
            .firstOrNull { !it.label.isNullOrBlank() }?.label
            ?: store.fieldDefs[name]?.label
            ?: name
    }
    /**
     * Fields that are not required are ignored, so they never trigger a fetch.
     */
    fun markForFetch(names: Collection<String>) {
        names.filter { store.isRequired(it) }.forEach { toFetch.add(it) }
    }
    /**
     * Builds the value map for the fields listed in info, in info's order, skipping names starting
     * with "_", undefined fields and fields without an unconsumed dependency (partner-name fields
     * excepted). Missing values default to false for booleans, an empty list for many2many, null
     * for many2one and "" otherwise.
     */
    fun buildValues(info: ModelInfo): LinkedHashMap<String, Any?> {
        val values = LinkedHashMap<String, Any?>()
        for (field in info.fields) {
            val name = field.id
            if (name.startsWith("_")) continue
            val f = store.fieldDefs[name] ?: continue
            val dep = store.dependencies[name].orEmpty()
            if (!dep.any { !it.consumed } && !ApplicantFields.isPartnerName(modelName, name)) continue
            val t = store.getValue(name)
            values[name] = when (f.type) {
                "boolean" -> (t == true)
                "many2many" -> t ?: emptyList<Any>()
                else -> t ?: if (f.type == "many2one") null else ""
            }
        }
        return values
    }
    /**
     * Looks up many2one records by name for empty, editable, untouched fields and returns the
     * matches without writing them to the store. Each line of the raw text is tried in turn with a
     * case-insensitive exact match and the first hit wins; an ApiException leaves that field out.
     */
    fun resolveByName(api: ApiClient, map: LinkedHashMap<String, String>): LinkedHashMap<String, IdNameRecord> {
        val changed = LinkedHashMap<String, IdNameRecord>()
        for ((key, raw) in map) {
            val f = store.fieldDefs[key] ?: continue
            val comodel = f.comodel ?: continue
            if (f.type != "many2one" || f.readonly) continue
            if (key in touched) continue
            if (!store.isEmptyValue(key)) continue
            val dep = store.dependencies[key].orEmpty()
            if (!dep.any { !it.consumed }) continue
            try {
                val country = JSONArray()
                if (key == "state_id") {
                    // A country found earlier in this same pass is used before the stored one,
                    // which helps only when country_id precedes state_id in map.
                    val c = changed["country_id"] ?: (store.getValue("country_id") as? IdNameRecord)
                    if (c != null) country.put(
                        JSONArray().put("country_id").put("=").put(c.recordId)
                    )
                }
                val terms: List<String> =
                    raw.split(*charArrayOf('\n')).map { it.trim() }.filter { it.isNotEmpty() }
                for (t in terms) {
                    val rec = api.nameSearch(comodel, t, country, 1, "=ilike").firstOrNull()
                    if (rec != null) {
                        changed[key] = rec
                        break
                    }
                }
            } catch (e: ApiException) {}
        }
        return changed
    }
    /**
     * Fetches real display names for every record still carrying a "#" placeholder name, one job
     * per comodel, run through TaskRunner.invokeWithLimit. Results are matched to entries by
     * index; failed jobs leave their placeholders in place.
     */
    fun runAll(api: ApiClient) {
        val entries = collectIdSets().entries.toList()
        val jobs = entries.map { (comodel, ids) -> { api.getDisplayNames(comodel, ids) } }
        val results = TaskRunner.invokeWithLimit(jobs)
        entries.forEachIndexed { i, entry ->
            results[i].onSuccess { applyNameUpdates(entry.key, it) }
        }
    }
    /**
     * Records a user edit: the field stops counting as auto-filled, is remembered as touched and,
     * while a request is in flight, is protected from its answer. Returns true when the field is
     * required and was queued for the next flushPending.
     */
    fun markWritten(s: String): Boolean {
        pendingValues.remove(s)
        touched.add(s)
        if (dirty) pendingKeys.add(s)
        if (store.isRequired(s)) {
            toFetch.add(s)
            return true
        }
        return false
    }
    /**
     * Builds the save payload from fields that are searchable and either editable or kept by a
     * forceSave dependency. The idKey field is returned as the bundle name instead of a payload
     * entry; fields the user emptied are cleared explicitly, and other empty values are left out.
     */
    internal fun toJson(): NoteBundle {
        val data = store
        val values = data.values
        val out = JSONObject()
        val context = data.buildContext()
        val defs = data.fieldDefs
        var name = ""
        for ((key, ModelsDefs) in defs) {
            if (key in FormParser.systemFields) continue
            if (ModelsDefs.type in FormParser.skippedFieldTypes) continue
            if (!values.containsKey(key)) continue
            if (!ModelsDefs.searchable) continue
            val cons = data.dependencies[key].orEmpty()
            val hasAutoReq = cons.any { it.forceSave }
            // Editable means not readonly and either without dependency entries or with at least
            // one whose readonly expression evaluates false in the built context.
            val activeCons = !ModelsDefs.readonly && (cons.isEmpty() || cons.any {
                !ExpressionEvaluator.evalBoolean(
                    it.readonly,
                    context
                )
            })
            if (!activeCons && !hasAutoReq) continue
            val value = values[key]
            when (key) {
                idKey -> name = value as? String ?: ""
                else -> if (key in data.filledNames && data.isEmptyValue(key) && ModelsDefs.type != "boolean") {
                    // Explicitly clear a field the user emptied
                    out.put(
                        key,
                        if (ModelsDefs.type == "many2many") JSONArray().put(JSONArray().put(6).put(0).put(JSONArray()))
                        else false
                    )
                } else when (ModelsDefs.type) {
                    "many2one" -> (value as? IdNameRecord)?.let { out.put(key, it.recordId) }
                    "many2many" -> {
                        val list = (value as? List<*> ?: emptyList<Any>()).filterIsInstance<IdNameRecord>()
                        if (list.isNotEmpty()) {
                            out.put(
                                key,
                                JSONArray().put(JSONArray().put(6).put(0).put(JSONArray(list.map { it.recordId })))
                            )
                        }
                    }
                    "boolean" -> out.put(key, value == true)
                    "datetime" -> (value as? LocalDateTime)?.let { out.put(key, data.formatUtc(it)) }
                    "integer" -> RecordData.run { value.toNumber(true) }?.let { out.put(key, it.toLong()) }
                    "monetary", "float" -> RecordData.run { value.toNumber(false) }?.let { out.put(key, it.toDouble()) }
                    "html" -> (value as? String)?.takeIf {
                        it.isNotBlank()
                    }
                        ?.let {
                            // Text is escaped before newlines become line breaks, so "a\nb" is
                            // sent as "<p>a<br/>b</p>".
                            val s = it.trim()
                            out.put(
                                key, "<p>" + DraftUtils.escapeHtml(s)
                                    .replace("\n", "<br/>") + "</p>"
                            )
                        }
                    "properties" -> {
                        val lst = (value as? List<*> ?: emptyList<Any>()).filterIsInstance<PropVal>()
                        // Properties are sent only if one of them holds a value: null, blank text,
                        // an empty list and false count as empty, anything else as set.
                        if (lst.all { pv ->
                                val v = pv.value
                                when (v) {
                                    null -> true
                                    is String -> v.isBlank()
                                    is List<*> -> v.isEmpty()
                                    is Boolean -> !v
                                    else -> false
                                }
                            }) {
                        } else {
                            out.put(key, RecordValues.toJson(lst, data.timeZone))
                        }
                    }
                    else ->
                        (value as? String)?.takeIf { it.isNotBlank() }?.let { out.put(key, it.trim()) }
                }
            }
        }
        val x = NoteBundle(idKey, name, out)
        // Extra values fill keys the fields did not produce, as long as the key is undefined or
        // searchable and the value is non-blank text.
        for ((k, v) in extraValues) {
            if (out.has(k)) continue
            val def = defs[k]
            if ((def == null || def.searchable) && v is String && v.isNotBlank()) {
                out.put(k, v)
            }
        }
        return x
    }
    /**
     * Groups by comodel the ids of relational values whose name begins with "#", the placeholder
     * resolveRecordRef gives to bare numeric ids; runAll fetches names for this map.
     */
    fun collectIdSets(): HashMap<String, MutableSet<Int>> {
        val sets = HashMap<String, MutableSet<Int>>()
        store.fieldDefs.forEach { (key, ModelsDefs) ->
            val comodel = ModelsDefs.comodel ?: return@forEach
            when (val v = store.values[key]) {
                is IdNameRecord -> if (v.recordName.startsWith("#")) sets.getOrPut(comodel) {
                    HashSet()
                }.add(v.recordId)
                is List<*> -> (v).filterIsInstance<IdNameRecord>().filter { it.recordName.startsWith("#") }
                    .forEach { sets.getOrPut(comodel) { HashSet() }.add((it).recordId) }
            }
        }
        return sets
    }
    companion object {
        /**
         * Turns a prefetched reference into a record: "me" maps to me, a number n to the
         * placeholder IdNameRecord(n, "#n"), a record to itself, and non-blank text to the first
         * case-insensitive exact name match in modelName. Anything else, blank text and an
         * ApiException give null.
         */
        fun resolveRecordRef(
            me: IdNameRecord,
            api: ApiClient,
            modelName: String,
            prefetched: Any?
        ): IdNameRecord? {
            try {
                when (prefetched) {
                    "me" -> return me
                    is Number -> return IdNameRecord(
                        prefetched.toInt(),
                        "#" + prefetched.toInt()
                    )
                    is IdNameRecord -> {
                        return prefetched
                    }
                    is String -> if (!prefetched.isBlank()) {
                        return api.nameSearch(modelName, prefetched.trim(), JSONArray(), 1, "=ilike").firstOrNull()
                    }
                }
            } catch (e: ApiException) {}
            return null
        }
        /**
         * Converts a raw value to the form the field type stores, or null when it does not fit.
         * Numbers stay strings without validation; datetimes accept a LocalDateTime or text whose
         * space separator is replaced by 'T' before ISO parsing, and dates are kept as text only
         * when DraftUtils.parseDate accepts them.
         */
        fun coerceValue(f: FieldDef, prefetched: Any?): Any? {
            return when (f.type) {
                "boolean" -> (prefetched as? Boolean)
                "selection" -> (prefetched?.toString())?.takeIf { sel ->
                    f.selection.any { it.first == sel }
                }
                "many2one" -> prefetched as? IdNameRecord
                "many2many" -> {
                    val list = prefetched as? List<*>
                    list?.filterIsInstance<IdNameRecord>()
                }
                "date" -> {
                    val value = prefetched?.toString()
                    value?.takeIf { DraftUtils.parseDate(it) != null }
                }
                "datetime" -> when (prefetched) {
                    is LocalDateTime -> prefetched
                    is String -> try {
                        LocalDateTime.parse(prefetched.trim().replace(' ', 'T'))
                    } catch (e: DateTimeParseException) {
                        null
                    }
                    else -> null
                }
                "float", "monetary", "integer" -> prefetched?.toString()
                else -> prefetched?.toString()
            }
        }
    }

    // The names the generated form (FormWidget, FieldValueLookup) reads.
    val touchedFields: Set<String> get() = touched
    val model: String get() = modelName
    val data: RecordData get() = store
    /** The form's field occurrences in view order ([RecordData.fieldOrder]). */
    val layout: RecordData get() = store
    /**
     * Both labelOf and resolve return labelFor's result, so resolve never yields null despite its
     * nullable type.
     */
    fun labelOf(name: String): String = labelFor(name)
    fun resolve(key: String): String? = labelFor(key)
}
