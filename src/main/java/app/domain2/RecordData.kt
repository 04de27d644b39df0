/*
 * Holds one record's field values for a form and converts between three shapes: JSON from rows or
 * change payloads, typed in-memory values, and a flat context map for expression checks. loadRow
 * and updateValues pass each incoming field through convertValue into values, which can hold
 * IdNameRecord, lists of them, local LocalDateTime, strings or PropVal lists. buildContext
 * flattens values back into plain ids, numbers and false so ExpressionEvaluator can judge the
 * required, readonly, invisible and groups expressions of DomainNode entries. saveSnapshot copies
 * values and refreshes filledNames, and resolveDomain records fields whose domain fails in
 * unresolved.
 */
package app.domain2

import app.activity.RecordValues
import app.activity.getNonNullString
import app.capture.model.IdNameRecord
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

/**
 * fieldDefs decides how every field is converted and flattened. dependencies lists the nodes
 * rendered for each field name in view order. timeZone is the local zone: datetimes are held in it
 * and are converted from and to UTC at the edges.
 */
class RecordData(
    val fieldDefs: LinkedHashMap<String, FieldDef>,
    val dependencies: LinkedHashMap<String, List<DomainNode>>,
    val timeZone: ZoneId
) {
    /**
     * Keyed by field name and holding converted values; setValue can also store names that have no
     * entry in fieldDefs, and buildContext leaves those out.
     */
    val values = LinkedHashMap<String, Any?>()
    /**
     * resolveDomain returns an entry here before doing any other work, so a field with a cached
     * list never has its domain re-evaluated.
     */
    val resolvedCache = HashMap<String, List<Any?>>()
    /**
     * Filled by resolveDomain when a domain cannot be turned into a valid list. Only the string
     * branch removes a name again after a later success.
     */
    val unresolved = HashSet<String>()
    /**
     * loadRow stores the raw HTML of html fields here, while values gets the plain-text form that
     * convertValue produces.
     */
    val htmlValues = HashMap<String, String>()
    /**
     * Recomputed only by refreshFilledNames and saveSnapshot, so it lags behind setValue and
     * updateValues until one of those runs.
     */
    var filledNames = setOf<String>()

    /**
     * buildContext passes this under the "context" key and uid under "uid", so expressions can
     * refer to both.
     */
    var context: Map<String, Any?> = emptyMap()
    var uid: Long = 0L
    /**
     * Stays null until the first saveSnapshot.
     */
    var savedValues: LinkedHashMap<String, Any?>? = null

    /**
     * Stores the value as given, with no conversion through convertValue and no refresh of
     * filledNames.
     */
    fun setValue(value: Any?, fieldName: String) { values[fieldName] = value }

    // The names FormWidget's checks of the generated form read.
    /** Field names in the order the view first shows them. */
    val fieldOrder: List<String> get() = dependencies.keys.toList()
    val rules: Map<String, List<DomainNode>> get() = dependencies
    fun currentValues(): HashMap<String, Any?> = buildContext()
    fun valueOf(fieldName: String): Any? = getValue(fieldName)
    fun isRequired(node: DomainNode, ctx: HashMap<String, Any?>): Boolean = checkDomain(node, ctx)
    fun isReadonly(node: DomainNode, ctx: HashMap<String, Any?>): Boolean = checkVisibility(node, ctx)
    /** True when some rendered occurrence of the field is shown under the current values. */
    fun isVisible(fieldName: String): Boolean {
        val ctx = buildContext()
        // Nodes marked consumed never count. A field with no nodes is never visible, and a field
        // with two nodes is visible when either one's invisible and groups expressions all come
        // out false.
        return dependencies[fieldName].orEmpty().any { !it.consumed && isEnabled(it, ctx) }
    }
    fun getValue(fieldName: String): Any? = values[fieldName]

    fun isRequired(fieldName: String): Boolean {
        // A field with no nodes returns false here even when its definition is required. Each call
        // builds a fresh context from the current values.
        val deps = dependencies[fieldName] ?: return false
        val ctx = buildContext()
        return deps.any { checkDomain(it, ctx) }
    }

    fun isEmptyValue(fieldName: String): Boolean {
        // Boolean fields are never empty, so false counts as filled. For other fields, null, a
        // blank string or an empty list is empty, and 0 is not.
        val v = values[fieldName]
        val def = fieldDefs[fieldName]
        return (def == null || def.type != "boolean") &&
            (v == null || (v is String && v.isBlank()) || (v is List<*> && v.isEmpty()))
    }

    /**
     * A field is read-only when its definition is read-only and neither this node nor any node
     * listed for the field sets its own readonly, or when this node's readonly expression is true.
     */
    fun checkVisibility(node: DomainNode, ctx: HashMap<String, Any?>) =
        (fieldDefs[node.name].let { it != null && it.readonly && node.readonly == null } &&
            (dependencies[node.name] ?: emptyList()).all { it.readonly == null }) ||
            ExpressionEvaluator.evalBoolean(node.readonly, ctx)

    /**
     * A required definition makes every node required, whatever the node's own required expression
     * gives.
     */
    fun checkDomain(node: DomainNode, ctx: HashMap<String, Any?>) =
        fieldDefs[node.name]?.required == true || ExpressionEvaluator.evalBoolean(node.required, ctx)

    /**
     * The local time is read in timeZone and moved to UTC. With a UTC+2 zone, 10:00 local formats
     * as 08:00.
     */
    fun formatUtc(time: LocalDateTime): String = time.atZone(timeZone).withZoneSameInstant(ZoneOffset.UTC).format(DraftUtils.DATE_TIME_FORMAT)

    // Keeps a copy of the current values (lists copied) and refreshes the filled field names.
    fun saveSnapshot() {
        // Only the top-level lists are copied. Their IdNameRecord or PropVal elements are shared
        // with values.
        val snapshot = LinkedHashMap<String, Any?>()
        for ((key, value) in values) {
            snapshot[key] = if (value is List<*>) value.toList() else value
        }
        savedValues = snapshot
        refreshFilledNames()
    }

    fun refreshFilledNames() {
        // Only names already present in values are considered, so a defined field that was never
        // set is not filled.
        filledNames = values.keys.filter { !isEmptyValue(it) }.toSet()
    }

    /** [buildContext] under the name the edit save uses: the values conditions are evaluated on. */
    fun evalContext(): HashMap<String, Any?> = buildContext()

    /**
     * "id" and "active_id" are always false. Each defined field is flattened by its type, and a
     * missing value gets that type's empty form, such as false, 0 or an empty list. An integer
     * "12,7" becomes 12.7 and then 12L, and a float "3,5" becomes 3.5.
     */
    fun buildContext(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["id"] = false
        map["active_id"] = false
        map["context"] = context
        map["uid"] = uid
        for ((name, def) in fieldDefs) {
            val value = values[name]
            map[name] = when (def.type) {
                "many2one" -> (value as? IdNameRecord)?.recordId?.toLong() ?: false
                "many2many" -> {
                    val ids = value as? List<*> ?: emptyList<Any>()
                    ids.filterIsInstance<IdNameRecord>().map { it.recordId.toLong() }
                }
                "datetime" -> (value as? LocalDateTime)?.format(DraftUtils.DATE_TIME_FORMAT) ?: false
                "integer" -> value.toNumber(true)?.toLong() ?: 0L
                "float", "monetary" -> value.toNumber(false)?.toDouble() ?: 0.0
                "boolean" -> value == true
                "properties" -> false
                else -> if (value == null || (value is String && value.isEmpty())) false else value
            }
        }
        return map
    }

    /**
     * The node's own domain comes before the definition's defaultValue. If neither exists the
     * result is an empty list, and the field is not marked unresolved.
     */
    fun resolveDomain(node: DomainNode): List<Any?> {
        val rawDomain = node.domain
        val attr = node.name
        if (resolvedCache.containsKey(attr)) return resolvedCache[attr]!!

        val definition = fieldDefs[attr]

        val effectiveDomain = rawDomain ?: definition?.defaultValue ?: return emptyList()

        when (effectiveDomain) {
            is List<*> -> {
                @Suppress("UNCHECKED_CAST")
                val resolved = if (DomainUtils.isValidDomain(effectiveDomain)) effectiveDomain as List<Any?>
                else null
                if (resolved != null) {
                    return resolved
                }
                // An invalid literal list marks the field unresolved. This branch never clears an
                // earlier mark.
                unresolved.add(attr)
                return emptyList()
            }

            else -> {
                // Any domain that is not a list must be a String, or this cast throws
                // ClassCastException. It is evaluated against a freshly built context.
                var resolved: List<Any?>? = ExpressionEvaluator.evalList(effectiveDomain as String, buildContext())
                // The defaultValue fallback is tried only when the node supplied its own domain.
                // When the domain already came from defaultValue, there is no second attempt.
                if (resolved == null && rawDomain != null) {
                    val fallback = definition?.defaultValue
                    resolved = when (fallback) {
                        is String -> ExpressionEvaluator.evalList(fallback, buildContext())
                        is List<*> -> fallback
                        else -> null
                    }
                }
                // A result counts only if DomainUtils.isValidDomain accepts it; success also clears any
                // earlier unresolved mark for the field.
                if (resolved != null && DomainUtils.isValidDomain(resolved)) {
                    unresolved.remove(attr)
                    return resolved
                }
                unresolved.add(attr)
                return emptyList()
            }
        }
    }

    /**
     * Fields missing from the row keep their current value, and skipped types are ignored. Passing
     * null as existing means many2many and properties are rebuilt from the row alone and are not
     * merged.
     */
    fun loadRow(row: JSONObject) {
        val processed = ArrayList<String?>()
        fieldDefs.forEach { (field, def) ->
            if (FormParser.skippedFieldTypes.contains(def.type) || !row.has(field)) return@forEach
            val value = row.get(field)
            if (def.type == "html") htmlValues[field] = if (value.isPresent) value.toString() else ""
            values[field] = convertValue(def, value, null)
            processed.add(field)
        }
    }

    /**
     * Keys of the payload that are not defined fields, or are of a skipped type, are ignored.
     * Passing the current value as existing lets many2many commands edit the current list and lets
     * properties keep earlier values. The returned names are the fields that were converted.
     */
    fun updateValues(newData: JSONObject): ArrayList<String?> {
        val processed = ArrayList<String?>()

        val keys = newData.keys()
        while (keys.hasNext()) {
            val fieldName = keys.next()
            val def = fieldDefs[fieldName]
            if (def == null || FormParser.skippedFieldTypes.contains(def.type)) continue

            val rawValue = newData.get(fieldName)
            values[fieldName] = convertValue(def, rawValue, values[fieldName])
            processed.add(fieldName)
        }
        return processed
    }

    companion object {
        /** [isEnabled] under the name FormWidget's checks call. */
        fun matches(node: DomainNode, ctx: HashMap<String, Any?>): Boolean = isEnabled(node, ctx)

        /**
         * A node is hidden when its invisible expression is true or when any one of its groups
         * expressions is true.
         */
        fun isEnabled(node: DomainNode, ctx: HashMap<String, Any?>): Boolean {
            return !(ExpressionEvaluator.evalBoolean(node.invisible, ctx) ||
                node.groups.any { ExpressionEvaluator.evalBoolean(it, ctx) })
        }

        /**
         * display_name is preferred, then name. If both come back empty, id 7 yields "7#".
         */
        fun displayName(id: Int, obj: JSONObject): String {
            val dn = obj.getNonNullString("display_name")
            val name = if (dn.length <= 0) obj.getNonNullString("name") else dn
            return if (name.length <= 0) "$id#" else name
        }

        /** [toNumber] called as a plain function: `RecordData.toNumber(value, true)`. */
        @JvmName("numberOf")
        fun toNumber(value: Any?, allowNull: Boolean): Number? = value.toNumber(allowNull)

        /**
         * Strings are trimmed and commas become dots. With allowNull true the result is whole:
         * "12,7" parses only as a double and is truncated to 12. Empty strings, NaN, infinities
         * and non-numeric types all give null.
         */
        fun Any?.toNumber(allowNull: Boolean): Number? {
            if (this is String) {
                val clean = this.trim().replace(",", ".").takeIf { it.isNotEmpty() } ?: return null
                return if (allowNull) {
                    clean.toLongOrNull() ?: clean.toDoubleOrNull()?.takeIf { !it.isNaN() && !it.isInfinite() }?.toLong()
                } else clean.toDoubleOrNull()?.takeIf { !it.isNaN() && !it.isInfinite() }
            }
            return this as? Number
        }

        /**
         * Numbers match within 1e-9, so "2,0" equals 2. Two unparseable numbers count as equal,
         * and one unparseable against one parseable does not. In the fallback branch any
         * non-string reads as "", so two non-strings are equal.
         */
        fun valuesEqual(def: FieldDef, v1: Any?, v2: Any?) = when (def.type) {
            "boolean" -> (v1 == true) == (v2 == true)
            "integer", "float", "monetary" -> {
                v1.toNumber(false)?.toDouble()?.let { n1 ->
                    v2.toNumber(false)?.toDouble()?.let { n2 -> Math.abs(n1 - n2) < 1e-9 }
                } ?: (v1.toNumber(false) == null && v2.toNumber(false) == null)
            }
            "many2one" -> (v1 as? IdNameRecord)?.recordId == (v2 as? IdNameRecord)?.recordId
            "many2many" -> {
                val c1 = v1 as? List<*> ?: emptyList<Any>()
                val c2 = v2 as? List<*> ?: emptyList<Any>()
                c1.filterIsInstance<IdNameRecord>().map { it.recordId }.toSet() ==
                    c2.filterIsInstance<IdNameRecord>().map { it.recordId }.toSet()
            }
            "properties" -> {
                val c1 = (v1 as? List<*>)?.filterIsInstance<PropVal>() ?: emptyList()
                val c2 = (v2 as? List<*>)?.filterIsInstance<PropVal>() ?: emptyList()
                RecordValues.valuesEqual(c2, c1)
            }
            "datetime" -> (v1 as? LocalDateTime) == (v2 as? LocalDateTime)
            else -> (v1 as? String ?: "").trim() == (v2 as? String ?: "").trim()
        }
    }

    /**
     * JSONObject.NULL and false are treated as no value, the same as null.
     */
    private val Any?.isPresent: Boolean get() = this != null && this != JSONObject.NULL && this != false

    /**
     * false counts as blank here, which is why boolean properties are excluded from the
     * keep-old-value rule in convertValue.
     */
    private val Any?.isBlankValue: Boolean
        get() = when (this) {
            null -> true
            is String -> this.isBlank()
            is List<*> -> this.isEmpty()
            is Boolean -> !this
            else -> false
        }

    /**
     * Entries that are not arrays are skipped. A missing second element is read as null, which
     * becomes the string "null".
     */
    private fun JSONArray?.pairList(): List<Pair<String, String>>? {
        if (this == null) return null
        val list = mutableListOf<Pair<String, String>>()
        for (i in 0 until this.length()) {
            val pair = this.optJSONArray(i)?.let { Pair(it.opt(0).toString(), it.opt(1).toString()) }
            if (pair != null) list.add(pair)
        }
        return list
    }

    private fun generalValue(type: String, v: Any?): Any? = when {
        RecordValues.isAbsent(v) -> ""
        // A whole double such as 3.0 becomes "3", and 2.5 stays "2.5". For integer type, 2.7 is
        // truncated to "2". Values of 1e15 or more keep the toString form, for example "1.0E15".
        v is Number -> if (type == "integer" || (v.toDouble() == Math.floor(v.toDouble()) && Math.abs(v.toDouble()) < 1e15)) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    /**
     * Converts a single property value by its declared property type. Dates keep only their first
     * ten characters, and ids without a name get the "id#" placeholder.
     */
    private fun propValue(type: String, v: Any?) = when (type) {
        "tags" -> (v as? JSONArray)?.let { array -> (0 until array.length()).map { array.opt(it).toString() } } ?: emptyList<String>()
        "selection" -> if (RecordValues.isAbsent(v)) "" else v.toString()
        "date" -> if (RecordValues.isAbsent(v)) "" else v.toString().take(10)
        "datetime" -> {
            // The text is read as UTC and moved into timeZone. An absent value or text that does
            // not parse gives null.
            if (RecordValues.isAbsent(v)) null
            else try {
                LocalDateTime.parse(v.toString().trim().replace(' ', 'T'))
                    .atOffset(ZoneOffset.UTC).atZoneSameInstant(timeZone).toLocalDateTime()
            } catch (e: DateTimeParseException) { null }
        }
        "boolean" -> v == true
        "float", "integer" -> generalValue(type, v)
        "many2one" -> when (v) {
            is JSONArray -> if (v.length() != 0) IdNameRecord(v.optInt(0), v.opt(1)?.toString() ?: "${v.optInt(0)}#") else null
            is Number -> IdNameRecord(v.toInt(), "${v.toInt()}#")
            else -> null
        }
        "many2many" -> if (v is JSONArray) {
            (0 until v.length()).mapNotNull { val vm = v.opt(it); when(vm) {
                is JSONArray -> IdNameRecord(vm.optInt(0), vm.opt(1)?.toString() ?: "${vm.optInt(0)}#")
                is Number -> IdNameRecord(vm.toInt(), "${vm.toInt()}#")
                else -> null }
            }
        } else emptyList<IdNameRecord>()
        else -> if (!RecordValues.isAbsent(v)) v.toString() else ""
    }

    /**
     * Dispatches on the definition type, and only many2many and properties read existing. For
     * booleans, any non-empty string other than "false" is true, so "0" gives true. A many2one
     * pair such as [5, false] gets the name "5#", because the name "false" is replaced by the
     * placeholder.
     */
    fun convertValue(def: FieldDef, rawValue: Any?, existing: Any?): Any? = when (def.type) {
        "html" -> {
            // An absent raw value becomes "" before tag stripping, so the result is never null.
            val processed = if (rawValue.isPresent) rawValue.toString() else ""
            // Turns HTML into text: br and closing p, div and li become newlines, other tags are
            // dropped, and runs of three or more newlines shrink to one blank line. &amp; is
            // decoded last, so "&amp;lt;" becomes "&lt;", not "<".
            processed.replace(Regex("<\\s*br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
                .replace(Regex("</(p|div|li)>", RegexOption.IGNORE_CASE), "\n")
                .replace("<[^>]+>".toRegex(), "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .replace("\\n{3,}".toRegex(), "\n\n")
        }
        "boolean" -> when (rawValue) {
            is Boolean -> rawValue
            is Number -> rawValue.toDouble() != 0.0
            is String -> rawValue.length > 0 && rawValue != "false"
            else -> false
        }
        "many2one" -> if (!rawValue.isPresent) null else when(rawValue) {
            is JSONArray -> if (rawValue.length() == 0) null else IdNameRecord(rawValue.optInt(0), rawValue.opt(1)?.toString()?.let { if (it == "false") null else it } ?: "${rawValue.optInt(0)}#")
            is JSONObject -> rawValue.optInt("id").let { IdNameRecord(it, displayName(it, rawValue)) }
            // A bare id (a default_get value) gets the "#id" placeholder whose name RecordSync.runAll looks up.
            is Number -> IdNameRecord(rawValue.toInt(), "#${rawValue.toInt()}")
            else -> null
        }
        "many2many" -> {
            @Suppress("UNCHECKED_CAST")
            var records: MutableList<IdNameRecord> = ((existing as? List<IdNameRecord>) ?: emptyList()).toMutableList()
            if (rawValue is JSONArray) {
                for (i in 0 until rawValue.length()) {
                    when (val item = rawValue.opt(i)) {
                        is JSONObject -> {
                            val id = item.optInt("id")
                            if (records.none { it.recordId == id }) records.add(IdNameRecord(id, displayName(id, item)))
                        }
                        is Number -> {
                            if (records.none { it.recordId == item.toInt() }) records.add(IdNameRecord(item.toInt(), "${item.toInt()}#"))
                        }
                        is JSONArray -> {
                            // Command triple: [code, id, payload]
                            val command = item.optInt(0, -1)
                            val id = item.optInt(1, 0)
                            val payload = item.opt(2)
                            // Codes 1 to 6 apply; any other code, including the -1 for a
                            // non-integer code, leaves the list as it is. Starting from [3 "A"],
                            // the command [6, 0, [3, 9]] gives [3 "A", 9 "9#"], keeping the known
                            // name for 3.
                            when (command) {
                                1 -> {
                                    val name = (payload as? JSONObject)?.getNonNullString("display_name")?.takeIf { it.length > 0 }
                                    if (name != null) {
                                        // A named code 1 renames only an id already in the list.
                                        // If the id is absent, nothing is added.
                                        records = records.map { if (it.recordId == id) IdNameRecord(id, name) else it }.toMutableList()
                                    } else if (records.none { it.recordId == id }) {
                                        records.add(IdNameRecord(id, "$id#"))
                                    }
                                }
                                2, 3 -> records = records.filter { it.recordId != id }.toMutableList()
                                4 -> if (records.none { it.recordId == id }) {
                                    val name = (payload as? JSONObject)?.let { displayName(id, it) } ?: "$id#"
                                    records.add(IdNameRecord(id, name))
                                }
                                5 -> records = ArrayList()
                                6 -> {
                                    // A replace command whose payload is not an array clears the
                                    // list.
                                    val ids = payload as? JSONArray
                                    records = if (ids != null) {
                                        (0 until ids.length()).mapNotNull { index ->
                                            when (val entry = ids.opt(index)) {
                                                is Number -> IdNameRecord(
                                                    entry.toInt(),
                                                    records.find { it.recordId == entry.toInt() }?.recordName ?: "${entry.toInt()}#"
                                                )
                                                is JSONObject -> IdNameRecord(entry.optInt("id"), displayName(entry.optInt("id"), entry))
                                                else -> null
                                            }
                                        }.toMutableList()
                                    } else ArrayList()
                                }
                            }
                        }
                    }
                }
            }
            // The returned list is a read-only copy, so callers that need to edit it must copy it
            // first.
            records.toList()
        }
        "date" -> if (rawValue.isPresent) rawValue.toString() else ""
        "datetime" -> {
            // Null, false, blank text and "false" all give null. Otherwise the UTC text is moved
            // into timeZone, so 08:00 UTC reads as 10:00 in a UTC+2 zone.
            val rawString = if (rawValue == null || rawValue == false) null else rawValue.toString()
            if (rawString.isNullOrBlank() || rawString == "false") null
            else try { LocalDateTime.parse(rawString.trim().replace(' ', 'T')).atOffset(ZoneOffset.UTC).atZoneSameInstant(timeZone).toLocalDateTime() } catch (e: DateTimeParseException) { null }
        }
        "monetary", "float", "integer" -> {
            // Numbers are kept as strings. An absent value gives "", 5.0 gives "5", 5.25 stays
            // "5.25", and incoming strings pass through untrimmed.
            when {
                !rawValue.isPresent -> ""
                rawValue is Int -> rawValue.toString()
                rawValue is Long -> rawValue.toString()
                rawValue is Double -> if (rawValue == Math.floor(rawValue) && Math.abs(rawValue) < 1e15) rawValue.toLong().toString() else rawValue.toString()
                rawValue is Number -> {
                    val dbl = rawValue.toDouble()
                    if (dbl == Math.floor(dbl) && Math.abs(dbl) < 1e15) dbl.toLong().toString() else rawValue.toString()
                }
                else -> rawValue.toString()
            }
        }
        "properties" -> {
            // Old values that are blank are dropped here, so they can never be carried forward.
            val oldList = ((existing as? List<*>) ?: emptyList<Any?>()).filterIsInstance<PropVal>().filter { !it.value.isBlankValue }
            val array = rawValue as? JSONArray
            // A raw value that is not an array yields an empty list, dropping every property.
            val parsed = if (array == null) emptyList() else (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                // Entries without a name are skipped. A missing type becomes "char", and a missing
                // label falls back to the name.
                val name = obj.optString("name").takeUnless { it.isBlank() } ?: return@mapNotNull null
                val type = obj.optString("type").takeIf { !it.isBlank() } ?: "char"
                PropVal(
                    name, type, obj.optString("string").takeUnless { it.isBlank() } ?: name,
                    obj.optJSONArray("selection").pairList() ?: emptyList(),
                    obj.optJSONArray("tags").pairList() ?: emptyList(),
                    obj.optString("comodel").takeIf { !it.isBlank() }, obj.optString("domain").takeIf { !it.isBlank() },
                    propValue(type, obj.opt("value"))
                )
            }
            // A blank incoming value keeps the previously filled value of the same property.
            parsed.map { prop ->
                val old = oldList.find { it.name == prop.name && it.type == prop.type }
                // Old and new entries match on both name and type. Booleans always take the
                // incoming value, because false is a real value and not a blank one.
                if (old != null && prop.type != "boolean" && prop.value.isBlankValue) prop.withValue(old.value) else prop
            }
        }
        else -> if (rawValue.isPresent) rawValue.toString() else ""
    }
}
