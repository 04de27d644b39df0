package app.util

import app.capture.model.IdNameRecord
import app.capture.model.TargetRef
import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

internal object JsonValues {
    /**
     * Decodes a JSON-tagged value. Returns the decoded value for a
     * JSON-tagged object, the bare value for primitives, or null on failure.
     * Accepts both the `$rec` and the `$ref` shape.
     */
    fun fromJson(json: Any?): Any? {
        // Both Kotlin null and JSONObject.NULL decode to null.
        if (json == null || json == JSONObject.NULL) return null
        // Strings, numbers, booleans and JSONArray come back unchanged.
        if (json !is JSONObject) return json
        // A malformed tagged object, such as one with a missing field or a bad date, yields null
        // instead of throwing.
        return runCatching {
            // The first tag found wins, in the order $rec, $ref, $dt, $d, $list. An object with
            // none of them decodes to null.
            when {
                json.has("\$rec") -> {
                    val a = json.getJSONArray("\$rec")
                    IdNameRecord(a.getInt(0), a.optString(1))
                }
                json.has("\$ref") -> {
                    val r = json.getJSONObject("\$ref")
                    TargetRef(r.getString("model"), IdNameRecord(r.getInt("id"), r.optString("name")))
                }
                json.has("\$dt") -> LocalDateTime.parse(json.getString("\$dt"))
                json.has("\$d") -> LocalDate.parse(json.getString("\$d"))
                // Elements are decoded recursively, and a failing element becomes null inside the
                // list.
                json.has("\$list") -> json.getJSONArray("\$list").let { a -> (0 until a.length()).map { i -> fromJson(a.get(i)) } }
                else -> null
            }
        }.getOrNull()
    }

    /** Encodes a value as a JSON-tagged object; primitives are returned as they are. */
    fun toJson(value: Any?): Any = when (value) {
        // Only these primitive types pass through as they are. Float, Short and other types fall
        // to the string form.
        null -> JSONObject.NULL
        is String, is Boolean, is Int, is Long, is Double -> value
        is IdNameRecord -> JSONObject().put("\$rec", JSONArray().put(value.recordId).put(value.recordName))
        // Self-describing reference: carries the target model so decoding needs no outside context.
        is TargetRef -> JSONObject().put("\$ref", JSONObject().put("model", value.model).put("id", value.record.recordId).put("name", value.record.recordName))
        is LocalDateTime -> JSONObject().put("\$dt", value.toString())   // ISO-8601
        is LocalDate -> JSONObject().put("\$d", value.toString())
        is List<*> -> JSONObject().put("\$list", JSONArray().apply { value.forEach { put(toJson(it)) } })
        else -> value.toString() // anything else as its string form
    }
}
