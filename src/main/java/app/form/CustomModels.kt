/*
 * Reads user-defined record types from JSON, writes them back and checks them before use. toJson
 * stores absent notesField, titleKey and relation as empty strings, which parseModel turns back
 * into null, so a model survives a round trip. validate gathers every problem into one list rather
 * than stopping at the first, and the parse and check aliases only forward to parseModel and
 * validate.
 */
package app.form

import org.json.JSONArray
import org.json.JSONObject

internal object CustomModels {
    val FIELD_TYPES: List<String> = listOf("char", "text", "email", "phone", "url", "date", "datetime", "number", "select", "m2o", "m2m", "checkbox")

    /**
     * Example: "site-visit" passes; "A" fails, being uppercase and too short.
     */
    val MODEL_ID_PATTERN: Regex = Regex("^[a-z0-9_-]{2,32}$")
    /**
     * Needs at least one dot: "x_site.visit" passes, "partner" fails.
     */
    val MODEL_NAME_PATTERN: Regex = Regex("^[a-z0-9_]+(\\.[a-z0-9_]+)+$")
    /**
     * A letter or underscore, then up to 63 more characters, so at most 64 in all.
     */
    val FIELD_KEY_PATTERN: Regex = Regex("^[a-z_][a-z0-9_]{0,63}$")

    /**
     * Matched with startsWith, so "res.users" also covers longer names that begin with it.
     */
    val RESERVED_MODEL_PREFIXES: List<String> = listOf("ir.", "base.", "bus.", "res.users", "res.groups", "res.config", "res.company", "auth_", "mail.", "fetchmail.")

    fun parseModel(o: JSONObject): CustomModel {
        val fields = mutableListOf<CustomField>()
        val fa = o.optJSONArray("fields") ?: JSONArray()
        for (i in 0 until fa.length()) {
            // Entries that are not objects are skipped.
            val fo = fa.optJSONObject(i) ?: continue
            val opts = mutableListOf<Pair<String, String>>()
            val oa = fo.optJSONArray("options") ?: JSONArray()
            for (k in 0 until oa.length()) {
                val e = oa.opt(k)
                val pair: Pair<String, String>? = when (e) {
                    is JSONArray -> {
                        // A two-element array gives value and label; a one-element ["a"] gives
                        // ("a", "a"), and an empty value drops the option. A plain string serves
                        // as both value and label.
                        val v = e.optString(0)
                        if (v.isNotEmpty()) Pair(v, e.optString(1, v)) else null
                    }
                    is String -> Pair(e, e)
                    else -> null
                }
                if (pair != null) { opts.add(pair) }
            }
            // A blank label falls back to the key.
            fields.add(CustomField(fo.optString("key"), fo.optString("label").ifEmpty { fo.optString("key") }, fo.optString("type"), fo.optBoolean("required"), fo.optString("relation").takeIf { it.isNotEmpty() }, opts))
        }
        return CustomModel(o.optString("id"), o.optString("model"), o.optString("label"), o.optString("notesField").takeIf { it.isNotEmpty() }, o.optString("titleKey").takeIf { it.isNotEmpty() }, fields)
    }

    fun toJson(m: CustomModel): JSONObject {
        val j = JSONObject().put("id", m.id).put("model", m.model).put("label", m.label).put("notesField", m.notesField ?: "").put("titleKey", m.titleKey ?: "")
        val fa = JSONArray()
        m.fields.forEach { f ->
            fa.put(JSONObject().put("key", f.key).put("label", f.label).put("type", f.type).put("required", f.required).put("relation", f.relation ?: "").put("options", JSONArray().also { arr -> f.options.forEach { arr.put(JSONArray().put(it.first).put(it.second)) } }))
        }
        return j.put("fields", fa)
    }

    /** Returns the reasons to refuse the model; empty when it is valid. */
    fun validate(m: CustomModel, siblingIds: Set<String>): List<String> {
        val fields = m.fields
        val modelName = m.model
        val modelId = m.id
        val label = m.label
        val err = mutableListOf<String>()
        // Name used in the messages: the label, else the model name, else the id.
        val name = label.ifBlank { modelName.ifBlank { modelId } }
        if (!MODEL_ID_PATTERN.matches(modelId)) err.add(name + ": the id must be 2-32 characters: a-z, 0-9, - or _.")
        // An id is refused when a sibling model, an id in RecordTypes.ALL or "calendar" already
        // has it.
        if (modelId in siblingIds || modelId in RecordTypes.ALL || modelId == "calendar") err.add(name + ": the id \"" + modelId + "\" is already used.")
        if (!MODEL_NAME_PATTERN.matches(modelName) || modelName.length > 80) err.add(name + ": the model name looks like x_site.visit or res.partner.category.")
        else if (RESERVED_MODEL_PREFIXES.any { modelName.startsWith(it) }) err.add(name + ": records of " + modelName + " cannot be created from a capture.")
        if (label.isBlank() || label.length > 60) err.add(name + ": give the type a name of 1-60 characters.")
        if (fields.isEmpty()) err.add(name + ": add at least one field.")
        if (fields.size > 30) err.add(name + ": at most 30 fields.")
        val seen = mutableSetOf<String>()
        fields.forEach { f ->
            if (!FIELD_KEY_PATTERN.matches(f.key)) err.add(name + ": field key \"" + f.key + "\" is not valid (a-z, 0-9, _).")
            else if (!seen.add(f.key)) err.add(name + ": field \"" + f.key + "\" is listed twice.")
            val t = f.type
            if (t !in FIELD_TYPES) err.add(name + ": field " + f.key + " has the unknown type \"" + t + "\" (use " + FIELD_TYPES.joinToString(", ") + ").")
            if ((t == "m2o" || t == "m2m") && (f.relation == null || !MODEL_NAME_PATTERN.matches(f.relation))) err.add(name + ": field " + f.key + " needs a relation model such as res.partner.")
            if (t == "select" && f.options.isEmpty()) err.add(name + ": field " + f.key + " needs options.")
            if (f.label.length > 60) err.add(name + ": label of " + f.key + " is too long.")
        }
        // Because seen holds only valid keys, notesField and titleKey must name a field whose key
        // passed the pattern; empty values are allowed.
        if (m.notesField != null && m.notesField.length > 0 && m.notesField !in seen) err.add(name + ": notes field \"" + m.notesField + "\" is not one of the fields.")
        if (m.titleKey != null && m.titleKey.length > 0 && m.titleKey !in seen) err.add(name + ": title field \"" + m.titleKey + "\" is not one of the fields.")
        return err
    }

    /** [parseModel] and [validate] under the names the record types import (ActionRunnable2 10) uses. */
    fun parse(o: JSONObject): CustomModel = parseModel(o)

    fun check(m: CustomModel, siblingIds: Set<String>): List<String> = validate(m, siblingIds)
}
