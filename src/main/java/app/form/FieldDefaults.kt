package app.form

import app.capture.model.ApiException
import app.capture.model.FieldSpec
import app.form.FieldSpec as Spec
import app.capture.model.FieldType as FieldTypeModel
import app.capture.model.IdNameRecord
import app.capture.model.OdooErrors
import app.dispatch.OdooHelper2
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Words accepted as yes / no for checkbox defaults. */
val TRUE_VALUES = setOf("true", "yes", "y", "1", "on")
val FALSE_VALUES = setOf("false", "no", "n", "0", "off")

/**
 * Interpret a loosely written date against today: `today`, `tomorrow`, `yesterday`, a signed day offset
 * like `+3`, or a literal `2026-12-31`.
 */
fun parseDate(raw: String, today: LocalDate): LocalDate? {
    val v = raw.trim().lowercase()
    return when {
        v == "today" -> today
        v == "tomorrow" -> today.plusDays(1)
        v == "yesterday" -> today.minusDays(1)
        // A signed offset of up to four digits counts days from today, e.g. "+3" gives today plus
        // 3 and "-1" gives yesterday; an unsigned "3" falls through to the ISO parse and yields
        // null.
        v.matches(Regex("[+-]\\d{1,4}")) -> today.plusDays(v.toLong())
        else -> try {
            LocalDate.parse(v)
        } catch (e: Exception) {
            null
        }
    }
}

/** Turns field metadata into default specs: skips fields whose id starts with `_` and the note field, maps types. */
fun List<FieldSpec>.toFieldSpecs(): List<Spec> = filter { !it.id.orEmpty().startsWith("_") && !it.noteField }
    .map {
        // Any type without a case here, NUMBER included, becomes TEXT.
        val type = when (it.type) {
            FieldTypeModel.M2O -> FieldType.M2O
            FieldTypeModel.M2M -> FieldType.M2M
            FieldTypeModel.SELECT -> FieldType.SELECT
            FieldTypeModel.CHECK -> FieldType.CHECK
            FieldTypeModel.DATE -> FieldType.DATE
            FieldTypeModel.DATETIME -> FieldType.DATETIME
            else -> FieldType.TEXT
        }
        Spec(it.id.orEmpty(), type, it.model, it.options, it.required, it.label.orEmpty())
    }

/**
 * Resolve one raw default into an Odoo write value: records for relations (see [resolveRecord]),
 * selection keys, booleans, ISO dates and `tomorrow 09:00`-style datetimes. Returns null when the value
 * doesn't fit the field (and records why in [errors]).
 */
fun parseValue(field: Spec, raw: String, h: OdooHelper2, today: LocalDate, errors: MutableList<String>): Any? = when (field.type) {
    FieldType.M2O -> resolveRecord(field, raw, h, errors)
    // Entries split on ';' or '|'; blanks and unresolved names are dropped, repeats of one record
    // id are kept once, and an empty result becomes null.
    FieldType.M2M -> raw.split(';', '|').map { it.trim() }.filter { it.isNotEmpty() }
        .mapNotNull { resolveRecord(field, it, h, errors) }.distinctBy { it.recordId }.takeIf { it.isNotEmpty() }
    FieldType.SELECT -> {
        val v = raw.lowercase()
        // Option keys are matched before labels, both case-insensitively.
        val opt = field.options.firstOrNull { it.first.lowercase() == v } ?: field.options.firstOrNull { it.second.lowercase() == v }
        if (opt == null) errors.add("${field.label}: \"$raw\" is not one of ${field.options.joinToString(", ") { it.first }}.")
        opt?.first
    }
    FieldType.CHECK -> {
        val v = raw.lowercase()
        when {
            v in TRUE_VALUES -> true
            v in FALSE_VALUES -> false
            else -> {
                errors.add("${field.label}: use yes or no.")
                null
            }
        }
    }
    // The original text is kept as the value; parsing only checks that it is numeric.
    FieldType.NUMBER -> if (raw.toDoubleOrNull() != null) raw else { errors.add("${field.label}: \"$raw\" is not a number.")
        null
    }
    FieldType.DATE -> parseDate(raw, today)?.format(DateTimeFormatter.ISO_LOCAL_DATE) ?: run {
        errors.add("${field.label}: \"$raw\" is not a date (use 2026-12-31, today, tomorrow or +3).")
        null
    }
    FieldType.DATETIME -> {
        // Splits at the first run of whitespace or a "T" following a digit, so "tomorrow 09:00" and
        // "2026-12-31T09:00" both give a date part and a time part.
        val parts = raw.trim().split(Regex("\\s+|(?<=\\d)T"), limit = 2)
        val date = parseDate(parts[0], today)
        val time = if (date == null) null else if (parts.size > 1) {
            try {
                val p = parts[1]
                // LocalTime.parse needs a two-digit hour, so "9:00" is padded to "09:00"; a time
                // that still fails to parse becomes null and the whole value is rejected.
                LocalTime.parse(if (p.length == 4 && p[1] == ':') "0$p" else p)
            } catch (e: Exception) {
                null
            }
        } else {
            // With no time part the datetime lands at 09:00 on the parsed day.
            LocalTime.of(9, 0)
        }
        (if (date == null || time == null) null else LocalDateTime.of(date, time)) ?: run {
            errors.add("${field.label}: \"$raw\" is not a date and time (use tomorrow 09:00 or 2026-12-31 09:00).")
            null
        }
    }
    FieldType.TEXT, null -> raw
}

/**
 * Turn a default value into a record for a relation field: `me` → the current user (or their own
 * partner for contact fields), `#12` or `12` → record 12, otherwise the first name search match.
 * Returns null (with a reason in [errors]) when nothing matches.
 */
fun resolveRecord(field: Spec, raw: String, h: OdooHelper2, errors: MutableList<String>): IdNameRecord? {
    val sales = h.salesTeam
    val model = field.relation ?: run {
        errors.add("${field.label}: no related model known for the default.")
        return null
    }
    val found: IdNameRecord? = when {
        raw.equals("me", ignoreCase = true) -> {
            val me = when (model) {
                "res.users" -> h.currentUser?.let { IdNameRecord(sales.session.uid, it.optString("name", "me")) }
                "res.partner" -> h.currentUser?.optJSONArray("partner_id")?.let {
                    val id = it.optInt(0)
                    // partner_id is read as an [id, name] pair; a missing or non-positive id means
                    // no partner.
                    if (id > 0) IdNameRecord(id, it.optString(1)) else null
                }
                else -> null
            }
            if (me == null) {
                errors.add("${field.label}: \"me\" only works for user or contact fields.")
            }
            // Returning here skips the generic "no record named" error, so "me" adds at most one
            // message.
            return me
        }
        else -> {
            // Only plain digits (optionally after a leading '#') count as a record id.
            val id = if (raw.startsWith("#")) {
                raw.substring(1).toIntOrNull()
            } else if (raw.all { it.isDigit() }) {
                raw.toIntOrNull()
            } else {
                null
            }
            // "#0", a non-numeric "#…" or any other text goes to the name search instead, which
            // keeps only its first match.
            if (id != null && id > 0) {
                IdNameRecord(id, "#$id")
            } else {
                sales.nameSearch(1, model, raw, true).firstOrNull()?.let { IdNameRecord(it.first, it.second) }
            }
        }
    }
    if (found == null) {
        errors.add("${field.label}: no record named \"$raw\" exists in Odoo.")
    }
    return found
}

/**
 * Resolve a model's saved per-field defaults against its fields. A required field without a saved
 * default falls back to `me`; a failed lookup becomes an error message instead of propagating.
 */
fun computeDefaults(saved: Map<String, String>, fields: List<Spec>, h: OdooHelper2): DefaultsResult {
    // Read once so every field resolves relative dates against the same day.
    val today = LocalDate.now()
    val values = LinkedHashMap<String, Any>()
    val errors = ArrayList<String>()
    fields.forEach { field ->
        val fallback = saved[field.key] ?: if (field.required) "me" else null
        val raw = fallback?.trim()
        // A saved default of only whitespace counts as none.
        if (raw.isNullOrEmpty()) return@forEach
        try {
            val value = parseValue(field, raw, h, today, errors)
            if (value != null) values[field.key] = value
        } catch (e: ApiException) {
            errors.add(
                "${field.label}: default \"$raw\" could not be looked up (" +
                    "${OdooErrors.userMessage(e.message, e.code).take(80)}).",
            )
        }
    }
    return DefaultsResult(errors, values)
}
