package app.capture.model

import outbox.DraftUtils
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Helpers that compare chosen field values with an Odoo record's current values, one row per field.
 */
internal object RecordFieldMapper {

    /** Local display format for date-time values. */
    val dateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * Fields offered for comparison: no "_" prefix, not the note field, not many2many or record references,
     * and present in [recordValues] when it is given.
     */
    fun selectFields(model: ModelInfo, recordValues: JSONObject?): List<FieldSpec> =
        model.fields.filter {
            !it.id.startsWith("_") &&
                !it.noteField &&
                it.type != FieldType.M2M &&
                it.type != FieldType.RECORD_REF &&
                (recordValues == null || recordValues.has(it.id))
        }

    /**
     * Reads the record's current values for the selectable fields and builds one row per field whose
     * chosen value in [values] is not empty.
     */
    fun readRecordValues(client: OdooClient, model: ModelInfo, id: Int, values: Map<String, Any?>): List<DiffRow> {
        // A model without a description yields no rows at all.
        val description = model.description ?: return emptyList()
        val recordValues = client.fieldsGet(description)
        val selected = selectFields(model, recordValues)
        // A missing record gives an empty result array, so optJSONObject(0) is null and the call
        // fails with a validation error.
        val ro = client.read(description, listOf(id), selected.map { it.id }).optJSONObject(0)
            ?: throw ApiException("VALIDATION", "The record no longer exists in Odoo.")
        return selected.map { f ->
            val options = f.options
            val chosen = values[f.id]
            val currentRaw = ro.opt(f.id)
            // Odoo sends false for unset fields, so false, JSON null, an absent key and "" all
            // count as empty.
            val empty = currentRaw == null || currentRaw == JSONObject.NULL || currentRaw == false || currentRaw == ""
            when (f.type) {
                FieldType.M2O -> {
                    val idName = (chosen as? IdNameRecord)
                    val s = idName?.recordName ?: ""
                    val chosenId = idName?.recordId?.toString() ?: ""
                    val arr = (currentRaw as? JSONArray)
                    // A many2one value arrives as [id, name]. Rows compare ids only, so a renamed
                    // record with the same id does not differ.
                    val currentId = arr?.optString(0) ?: ""
                    val currentName = arr?.optString(1) ?: ""
                    DiffRow(f.id, f.label, currentName, s, currentId != chosenId, empty)
                }
                FieldType.SELECTION -> {
                    val v = (chosen as? String).orEmpty()
                    val vLabel = if (v.isNotEmpty()) options.firstOrNull { it.first == v }?.second as String? ?: v else ""
                    val cVal = if (!empty) currentRaw.toString() else ""
                    val cLabel = if (!empty) options.firstOrNull { it.first == cVal }?.second as String? ?: cVal else ""
                    DiffRow(f.id, f.label, cLabel, vLabel, v != cVal, empty)
                }
                FieldType.DATE -> {
                    val dt = chosen as? LocalDateTime
                    val s = dt?.format(dateTimeFormat) ?: ""
                    // The chosen local time is shifted to UTC before it is compared with the raw
                    // server text. For example, 14:30 at UTC+2 becomes 12:30 UTC.
                    val display = dt?.atZone(ZoneId.systemDefault())?.withZoneSameInstant(ZoneOffset.UTC)
                        ?.format(DraftUtils.DATE_TIME_FORMAT) ?: ""
                    val cRaw = if (!empty) currentRaw.toString() else ""
                    // The server sends UTC "yyyy-MM-dd HH:mm:ss"; show it in local time when it parses.
                    val cShown = if (!empty) {
                        try {
                            // Replacing the space gives ISO text that parse accepts. If parsing
                            // fails, the raw server text is shown unchanged.
                            LocalDateTime.parse(cRaw.replace(' ', 'T')).atZone(ZoneOffset.UTC)
                                .withZoneSameInstant(ZoneId.systemDefault()).format(dateTimeFormat)
                        } catch (_: Exception) {
                            cRaw
                        }
                    } else ""
                    DiffRow(f.id, f.label, cShown, s, display != cRaw, empty)
                }
                FieldType.BOOL -> {
                    // Only true counts as chosen. false yields "", so the final filter drops the
                    // row.
                    val b = chosen == true
                    val s = if (b) "Yes" else ""
                    val display = if (b) "true" else ""
                    val cb = currentRaw == true
                    val cs = if (cb) "Yes" else ""
                    val cDisplay = if (cb) "true" else ""
                    DiffRow(f.id, f.label, cs, s, display != cDisplay, empty)
                }
                else -> {
                    val s = chosen?.toString()?.trim() ?: ""
                    // A chosen false gives an empty display, so the row is dropped.
                    val display = if (s.isNotEmpty() && chosen != false) s else ""
                    val cs = if (!empty) currentRaw.toString() else ""
                    DiffRow(f.id, f.label, cs, display, display != cs, empty)
                }
            }
        }.filter { it.next.isNotEmpty() }
    }

    /** Keys of the rows that differ while the record's current value is empty. */
    fun collectIds(rows: List<DiffRow>): Set<String> =
        rows.filter { it.differs && it.currentEmpty }.map { it.key }.toSet()
}
