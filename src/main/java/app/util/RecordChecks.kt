/*
 * Compares a record read back from Odoo with what was meant to be saved, giving one readable
 * message per mismatch; an empty list means every check passed.
 */
package app.util

import org.json.JSONObject

fun collectMismatches(
    title: String,
    record: JSONObject,
    titleField: String?,
    notesField: String?,
    marker: String,
    expectedCompany: Int?,
): ArrayList<String> = ArrayList<String>().apply {
    val expected = title.trim()
    // Skipped without a title field or with a blank expected title; both sides are trimmed, so
    // whitespace alone is no mismatch.
    if (titleField != null && expected.isNotEmpty() && record.optString(titleField).trim() != expected) {
        add("Title differs in Odoo: ${record.optString(titleField)}")
    }
    if (notesField != null && !record.optString(notesField).contains(marker)) {
        add("Source marker missing in notes.")
    }
    // company_id is read as [id, name].
    val company = record.optJSONArray("company_id")
    // Skipped when no company is expected or the array is absent or short; e.g. [3, "Shop"]
    // against 5 adds a message naming "Shop".
    if (expectedCompany != null && company != null && company.length() >= 2 && company.optInt(0) != expectedCompany) {
        add("Record was created in company \"${company.optString(1)}\" instead of the selected company.")
    }
}

object RecordChecks {
    /** The mismatches of a saved [record] against what was meant to be saved; see collectMismatches. */
    @JvmStatic fun verify(title: String, record: JSONObject, titleField: String?, notesField: String?, marker: String, expectedCompany: Int?): ArrayList<String> =
        collectMismatches(title, record, titleField, notesField, marker, expectedCompany)
}
