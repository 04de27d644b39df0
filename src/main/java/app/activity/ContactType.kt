/*
 * Compares two lists of PropVal field values and serializes one list into a JSONObject.
 * fieldsMatch checks that both lists share the same field layout. valuesEqual compares the values
 * type by type, and toJson encodes each value by its type, writing false wherever a value is empty
 * or unreadable. Both comparisons pair fields by list position, so the lists must be in the same
 * order.
 */
package app.activity

import app.capture.model.IdNameRecord
import app.domain2.PropVal
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.abs

/** Comparison and JSON conversion helpers for form field values. */
object RecordValues {

    /**
     * Treats false as absent as well as both kinds of null, which matches the false that toJson
     * writes for empty values.
     */
    fun isAbsent(value: Any?): Boolean =
        value == null || value == JSONObject.NULL || value == false

    fun fieldsMatch(
        snapshot: List<PropVal>,
        current: List<PropVal>,
    ): Boolean {
        // Fields are paired by index, so the same fields in a different order count as a mismatch.
        if (current.size != snapshot.size) return false
        return current.indices.all { i ->
            current[i].name == snapshot[i].name &&
                current[i].type == snapshot[i].type &&
                current[i].selection == snapshot[i].selection &&
                current[i].tags == snapshot[i].tags
        }
    }

    fun valuesEqual(b: List<PropVal>, a: List<PropVal>): Boolean {
        if (a.size != b.size) return false
        return a.indices.all { i ->
            val fa = a[i]
            val fb = b[i]
            if (fa.name != fb.name) return@all false
            val va = fa.value
            val vb = fb.value
            // The comparison is chosen by the type of the a-side field only; after the name check,
            // the type of the b-side field is never compared.
            when (fa.type) {
                "boolean" -> ((va == true) == (vb == true))
                "datetime" -> (va as? LocalDateTime) == (vb as? LocalDateTime)
                "many2one" -> {
                    (va as? IdNameRecord)?.recordId == (vb as? IdNameRecord)?.recordId
                }
                "many2many" -> {
                    // Order and duplicates do not matter: only the set of record ids counts. A
                    // null or non-list value, and any element that is not an IdNameRecord, count
                    // as nothing.
                    val ids = (va as? List<*> ?: emptyList<Any>())
                        .filterIsInstance<IdNameRecord>()
                        .map { it.recordId }
                        .toSet()
                    val idsB = (vb as? List<*> ?: emptyList<Any>())
                        .filterIsInstance<IdNameRecord>()
                        .map { it.recordId }
                        .toSet()
                    ids == idsB
                }
                "tags" -> {
                    // Tags are compared as sets of their toString forms.
                    val ta = (va as? List<*> ?: emptyList<Any>()).map { it.toString() }.toSet()
                    val tb = (vb as? List<*> ?: emptyList<Any>()).map { it.toString() }.toSet()
                    ta == tb
                }
                "integer", "float" -> {
                    // Replacing the comma lets "1,5" and "1.5" both parse to 1.5, so "2" and "2.0"
                    // compare equal. Blank or unparsable text becomes null and matches only
                    // another null.
                    val da = (va as? String ?: "").trim().replace(",", ".", ignoreCase = false).toDoubleOrNull()
                    val db = (vb as? String ?: "").trim().replace(",", ".", ignoreCase = false).toDoubleOrNull()
                    // Parsed numbers are compared with a small tolerance.
                    if (da == null || db == null) da == null && db == null else abs(da - db) < 1e-9
                }
                else -> (va as? String ?: "").trim() == (vb as? String ?: "").trim()
            }
        }
    }

    fun toJson(filled: List<PropVal>, zoneId: ZoneId): JSONObject {
        val obj = JSONObject()
        filled.forEach { field ->
            when (field.type) {
                "boolean" -> obj.put(field.name, field.value == true)
                "many2one" -> {
                    // The record id is written, or false when no record is set.
                    obj.put(field.name, (field.value as? IdNameRecord)?.recordId ?: false)
                }
                "many2many" -> {
                    val ids = (field.value as? List<*> ?: emptyList<Any>())
                        .filterIsInstance<IdNameRecord>()
                        .map { it.recordId }
                    obj.put(field.name, JSONArray(ids))
                }
                "tags" -> {
                    obj.put(
                        field.name,
                        JSONArray((field.value as? List<*> ?: emptyList<Any>()).map { it.toString() }),
                    )
                }
                "datetime" -> {
                    val v = field.value
                    if (v is LocalDateTime) {
                        obj.put(
                            field.name,
                            v.atZone(zoneId).withZoneSameInstant(ZoneOffset.UTC)
                                .format(DraftUtils.DATE_TIME_FORMAT),
                        )
                    } else {
                        obj.put(field.name, false)
                    }
                }
                "integer" -> {
                    val t = (field.value as? String)?.trim()?.replace(",", ".")
                    // A whole-number parse is tried first. Otherwise the decimal is truncated
                    // toward zero, so "3,7" becomes 3 and "1e3" becomes 1000. NaN and infinity
                    // give false.
                    val n = t?.toLongOrNull()
                        ?: t?.toDoubleOrNull()?.takeIf { !it.isNaN() && !it.isInfinite() }?.toLong()
                    if (n != null) obj.put(field.name, n) else obj.put(field.name, false)
                }
                "float" -> {
                    val t = (field.value as? String)?.trim()?.replace(",", ".")
                    val x = t?.toDoubleOrNull()
                    if (x != null && !x.isNaN() && !x.isInfinite()) obj.put(field.name, x) else obj.put(field.name, false)
                }
                "selection" -> {
                    // Selection keys are not trimmed, unlike the default branch. Only an empty
                    // string becomes false.
                    val s = (field.value as? String)?.takeIf { it.isNotEmpty() }
                    if (s != null) obj.put(field.name, s) else obj.put(field.name, false)
                }
                else -> {
                    // Text that is blank after trimming is written as false.
                    val t = (field.value as? String)?.trim()?.takeIf { it.isNotEmpty() }
                    if (t != null) obj.put(field.name, t) else obj.put(field.name, false)
                }
            }
        }
        return obj
    }
}
