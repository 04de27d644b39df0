package app.rules

import app.capture.model.OdooClient
import app.rpc.RpcArgs
import java.time.Duration
import java.time.LocalDateTime
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backs the "Undo" affordance on the save receipt. Before reversing a create we never delete blind:
 * [readSnapshot] reads the live record right after the save and keeps its `write_date` and the
 * current values of the watched fields. [undo] rechecks the record at the moment of the tap (the
 * record may have drifted since): same save-authored notes marker, same creator/writer, not changed
 * since. It refuses anything that no longer matches and otherwise removes the record via `unlink`.
 * If Odoo refuses the delete and the record is still there, it is archived instead when its model
 * has an `active` field; otherwise the receipt reports the failure so it can be deleted in Odoo.
 *
 * An undo attempt that can't reach the server surfaces a clear failure ("could not reach Odoo")
 * rather than reporting the record as gone from Odoo. A network error reading it back means
 * unknown-if still-existing, never proof it was deleted. The snapshot is a best-effort drift check
 * (write_date + watched fields), not a transactional guard: a concurrent writer between the final
 * check and `unlink` is not caught.
 */
internal class UndoService(val client: ActivityRepository) {

    /**
     * Reads the live record and returns a [ProbeResult] with its current `write_date` and watched
     * field values. Null only when the save is not undoable at all (see [checkUndoable]); when the
     * record can't be read, the result carries no `write_date` and no field values.
     */
    fun readSnapshot(snapshot: UndoCandidate): ProbeResult? {
        val watched = snapshot.watchedFields
        // The undoability check runs before any fetch, so a save that can never be undone costs no
        // server call.
        if (checkUndoable(snapshot) != null) return null
        // Any read error becomes a null record. The probe then has no write_date and no field
        // values, so [undo] falls back to the create_date tolerance check and compares no fields.
        val record = runCatching {
            client.fetchRecordFields(snapshot.recordId, snapshot.model, listOf(FIELD_WRITE_DATE, FIELD_CREATE_DATE) + watched)
        }.getOrNull()
        val details: Map<String, String> = if (record != null) {
            val values = linkedMapOf<String, String>()
            for (field in watched) {
                // Fields absent from the read are left out of the snapshot, so [undo] never
                // compares them.
                if (record.containsKey(field)) values[field] = formatValue(record[field])
            }
            values
        } else {
            emptyMap()
        }
        // An unset write_date arrives as `false`, which [asString] turns into null, so there is no
        // exact baseline.
        val writeDate = record?.get(FIELD_WRITE_DATE)?.let { asString(it) }
        // create_date is read here but not kept; [undo] reads it again when there is no write_date baseline.
        record?.get(FIELD_CREATE_DATE)?.let { asString(it) }
        return ProbeResult(snapshot, writeDate, details)
    }

    /**
     * Reverses a create. Rechecks everything and deletes the record only if it is still untouched
     * since save and authored by us; when Odoo refuses the delete, the record may be archived
     * instead. Best-effort, never rolled back.
     */
    fun undo(probe: ProbeResult): Failure {
        val client = this.client
        val snapshot = probe.snapshot
        val originalDetails = probe.details
        val expectedWriteDate = probe.writeDate
        val userId = snapshot.userId
        val recordId = snapshot.recordId
        val model = snapshot.model
        val marker = snapshot.marker
        val notesField = snapshot.notesField

        // Re-check safety criteria on EVERY tap, not just at probe time — never assume the record
        // is still safe to undo just because it was when the receipt first showed the Undo button.
        checkUndoable(snapshot)?.let { return it }
        // Accepted a little longer than the window quoted in the message.
        if (System.currentTimeMillis() - snapshot.savedAtMillis > 9_000L) {
            return NetworkFailure("Too late to undo here (more than ${UNDO_WINDOW_MS / 1000} seconds). Open ${describeRecord(snapshot)} in Odoo to delete it.")
        }

        val record = try {
            // distinct() keeps a watched field that is also an audit field (say write_date) from
            // being requested twice.
            client.fetchRecordFields(recordId, model, (listOf(
                FIELD_CREATE_UID,
                FIELD_WRITE_UID,
                FIELD_CREATE_DATE,
                FIELD_WRITE_DATE
            ) + listOfNotNull(notesField) + originalDetails.keys).distinct())
        } catch (e: Exception) {
            // This read happens before any write, so a failure here leaves the record untouched.
            return FormatException("Could not reach Odoo to undo (${errorMessage(e)}). Nothing was changed. Try again, or delete ${describeRecord(snapshot)} in Odoo.")
        }
        // Already gone (deleted elsewhere): nothing left to undo.
        if (record == null) return ParseFailure("${capitalizeFirst(describeRecord(snapshot))} is already gone from Odoo.")

        val createdBy = record[FIELD_CREATE_UID]?.let { asInteger(it) }
        val writtenBy = record[FIELD_WRITE_UID]?.let { asInteger(it) }
        // A missing or unreadable create_uid does not block the undo. Only a different user id
        // does.
        if (createdBy != null && createdBy != userId) {
            return NetworkFailure("Not undone: ${describeRecord(snapshot)} was not created by you. Nothing was changed.")
        }
        if (writtenBy != null && writtenBy != userId) {
            return NetworkFailure("Not undone: someone else changed ${describeRecord(snapshot)} after it was saved. Nothing was changed; open it in Odoo.")
        }
        if (notesField != null) {
            val notes = record[notesField]?.let { asString(it) } ?: ""
            // With a notes field configured, an empty marker always refuses. Unset notes (`false`)
            // read as "" and fail the prefix check.
            if (marker.isEmpty() || !notes.startsWith(marker)) {
                return NetworkFailure("Not undone: could not confirm that ${describeRecord(snapshot)} was created by this save. Nothing was changed.")
            }
        }

        // The snapshot: refuse if ANYTHING about the record changed after save — to a watched field,
        // or anywhere (write_date past the baseline), so an unwatched edit can't be silently destroyed.
        val currentWriteDate = record[FIELD_WRITE_DATE]?.let { asString(it) }
        val createDate = record[FIELD_CREATE_DATE]?.let { asString(it) }
        if (expectedWriteDate != null) {
            // An exact string match is required, so a write_date that has since gone missing also
            // refuses.
            if (currentWriteDate != expectedWriteDate) {
                return NetworkFailure("Not undone: ${describeRecord(snapshot)} was changed after it was saved (by you, a colleague or an Odoo automation). Nothing was changed; open it in Odoo.")
            }
        } else {
            // No write_date baseline to compare exactly, so fall back to a tolerance check: an
            // untouched record has write_date within a minute of create_date.
            val created = parseDateTime(createDate)
            // write_date is parsed only when create_date parsed. Either one missing or unparseable
            // leaves driftSeconds null, and the undo is refused.
            val written = if (created != null) parseDateTime(currentWriteDate) else null
            val driftSeconds = if (created != null && written != null) {
                Duration.between(created, written).seconds
            } else {
                null
            }
            // For example, created at 10:00:00 and written at 10:00:45 gives 45 s and passes,
            // while 10:01:30 gives 90 s and refuses. A write_date earlier than create_date gives a
            // negative drift and passes.
            if (driftSeconds == null || driftSeconds > 60) {
                return NetworkFailure("Not undone: could not confirm that ${describeRecord(snapshot)} is unchanged. Nothing was changed; open it in Odoo.")
            }
        }
        for ((field, formerValue) in originalDetails) {
            // Values go through the same [formatValue] used for the snapshot, so the two
            // representations match. A field missing from this read is skipped, not treated as
            // changed.
            if (record.containsKey(field) && formatValue(record[field]) != formerValue) {
                return NetworkFailure("Not undone: ${describeRecord(snapshot)} was changed after it was saved (by you, a colleague or an Odoo automation). Nothing was changed; open it in Odoo.")
            }
        }

        // Delete it. If Odoo refuses and the record is still there, archive it instead when its
        // model has an `active` field.
        return try {
            // Odoo's unlink takes the id list as its single positional argument, hence the nested
            // array.
            client.rpc.call(
                model,
                "unlink",
                RpcArgs.array(RpcArgs.array(recordId)),
                JSONObject(),
                write = true
            )
            Success("Undone: ${describeRecord(snapshot)} was deleted from Odoo.")
        } catch (e: Exception) {
            // An unlink that actually succeeded can still be misreported as a failure (a proxy/TLS
            // error or timeout after the server performed the delete). Verify what is really there
            // before concluding anything: gone → the delete DID happen; still present → it genuinely
            // failed and is reconciled below (archive or keep).
            // null = "not found" on the ID lookup. A transport/proxy error must never be read as the
            // record being gone, so a failed read continues like a record that is still present.
            val survivor = runCatching {
                // write_date is read only as an existence probe.
                client.fetchRecordFields(recordId, model, listOf("write_date"))
            }
            // Only a read that succeeds and finds nothing counts as deleted. A thrown read falls
            // through as if the record were still present.
            if (survivor.isSuccess && survivor.getOrNull() == null) {
                return Success("Undone: ${describeRecord(snapshot)} was deleted from Odoo.")
            }
            // If fields_get fails, no archive is attempted and the record is reported as still in
            // Odoo.
            val canFallBackToArchive = runCatching { client.rpc.fieldsGet(model).has("active") }.getOrDefault(false)
            if (canFallBackToArchive) {
                try {
                    client.deactivateActivities(recordId, model)
                    return ValidationFailure("Undone: Odoo would not delete ${describeRecord(snapshot)}, so it was archived instead (you can restore it from Archived in Odoo).")
                } catch (e2: Exception) {
                    return FormatException("Could not undo (${errorMessage(e2)}). ${capitalizeFirst(describeRecord(snapshot))} is still in Odoo; delete it there.")
                }
            }
            // This message carries the original unlink error, not the error from the existence
            // read.
            return FormatException("Could not undo (${errorMessage(e)}). ${capitalizeFirst(describeRecord(snapshot))} is still in Odoo; delete it there.")
        }
    }

    /** [readSnapshot] under the name the undo task calls: the plan an Undo tap carries out. */
    fun prepare(snapshot: UndoCandidate): UndoPlan? = readSnapshot(snapshot)

    /** Turns an undo-failure [Exception] into a short one-line user message. */
    fun errorMessage(e: Exception): String {
        val raw = e.message ?: e.javaClass.simpleName
        // Newlines and runs of whitespace collapse to single spaces so a multi-line server error
        // fits one line. The result is capped at 80 characters.
        val oneLine = raw.replace(Regex("\\s+"), " ")
        return oneLine.take(80)
    }

    /** A human label for the record the undo would delete: the saved item name when known, else a placeholder. */
    fun describeRecord(snapshot: UndoCandidate): String =
        if (snapshot.displayName.isBlank()) "the new record" else "\"${snapshot.displayName.take(60)}\""

    /** The string form compared at undo time; a many2one `[id, name]` pair becomes the id. */
    fun formatValue(value: Any?): String = when (value) {
        // null and false both become "", so a field that went from false to null compares as
        // unchanged. A many2one like [7, "Acme"] becomes "7", so renaming the linked record is not
        // a change, and 2.0 becomes "2".
        null -> ""
        is Boolean -> if (value) "true" else ""
        is Double -> {
            // Render integral doubles without a trailing ".0".
            if (value == floor(value)) value.toLong().toString() else value.toString()
        }
        is List<*> -> if (value.size == 2 && value[0] is Number && value[1] is String) {
            (value[0] as Number).toInt().toString()
        } else value.joinToString(",") { formatValue(it) }

        else -> value.toString().trim().toString()
    }

    /** Integer from a many2one id: a bare number, or the first element of a list or an `[id, name]` array. */
    fun asInteger(value: Any): Int? = when (value) {
        is Number -> value.toInt()
        is List<*> -> (value.firstOrNull() as? Number)?.toInt()
        is JSONArray -> {
            // optInt returns 0 for a non-numeric first element, and 0 is treated as no id, so [0]
            // yields null.
            if (value.length() > 0) {
                val first = value.optInt(0)
                if (first != 0) first else null
            } else null
        }

        else -> null
    }

    /** String form of a value that may come back from Odoo as `false` (a JSON boolean) for unset text fields. */
    fun asString(value: Any): String? = when (value) {
        is String -> value
        is Boolean -> null
        else -> value.toString()
    }

    fun parseDateTime(value: String?): LocalDateTime? {
        if (value == null) return null
        return runCatching {
            // Odoo's "YYYY-MM-DD HH:MM:SS" form becomes ISO form by swapping the space for 'T'.
            // Anything unparseable yields null.
            LocalDateTime.parse(value.trim().replace(' ', 'T'))
        }.getOrNull()
    }

    /**
     * Checks run in order, so an edit to an existing record gets its own message even when it
     * would also fail a later check. An id of 0 or less counts as nothing created.
     */
    fun checkUndoable(snapshot: UndoCandidate): NetworkFailure? {
        if (!snapshot.createdByThisSave) return NetworkFailure("This save changed a record that already existed, so it can't be undone from here. Open it in Odoo to change it.")
        if (!snapshot.createdRecord) return NetworkFailure("Nothing was created, so there is nothing to undo.")
        if (snapshot.recordId <= 0) return NetworkFailure("Nothing was created, so there is nothing to undo.")
        if (snapshot.model !in UNDOABLE_MODELS) return NetworkFailure("This kind of record can't be undone from here. Open it in Odoo to remove it.")
        return null
    }

    companion object {
        /** Models whose creates can be undone here. */
        val UNDOABLE_MODELS: Set<String> = setOf(
            "crm.lead", "res.partner", "hr.applicant", "helpdesk.ticket",
            "project.task", "calendar.event", "mail.activity",
        )

        /** The undo window quoted to the user when an undo comes too late. */
        private const val UNDO_WINDOW_MS = 6000L

        private const val FIELD_CREATE_UID = "create_uid"
        private const val FIELD_CREATE_DATE = "create_date"
        private const val FIELD_WRITE_UID = "write_uid"
        private const val FIELD_WRITE_DATE = "write_date"

        fun capitalizeFirst(text: String): String {
            var result = text
            if (text.length > 0) {
                // Only the first character changes, so "the new record" becomes "The new record".
                // An empty string is returned unchanged.
                result = "${text[0].toString().uppercase()}${text.substring(1)}"
            }
            return result
        }
    }
}
