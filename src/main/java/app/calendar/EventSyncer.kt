package app.calendar

import app.dispatch.AppServices
import app.stub.CctBackend
import calendar.sync.CalendarStore

/** Creates the phone mirror of an Odoo meeting and keeps a local link. */
internal class EventSyncer(
    private val odooClient: AppServices,
    private val calendarStore: CctBackend
) {
    /**
     * A linked phone event that still exists is returned without creating another. If it is gone
     * or the lookup throws, it is deleted and the link removed before recreating.
     */
    fun saveEvent(eventId: Int, odooUrl: String?, spec: CalendarEventSpec): CreateEventResult {
        val queries = odooClient.first as CalendarStore

        val existing = calendarStore.findById(eventId)
        if (existing != null) {
            val alive = try {
                queries.queryById(existing.phoneEventId)
            } catch (_: Exception) {
                null
            }
            if (alive != null) return AlreadyCreated(existing.phoneEventId)
            odooClient.deleteEvent(existing.phoneEventId, force = true)
            calendarStore.removeEventById(eventId)
        }

        // The key depends only on eventId, so every attempt for one meeting uses the same key.
        val syncKey = OPERATION_KEY_PREFIX + eventId
        // Layout: user text, a blank line, the footer with an optional link, then the tag line.
        // The 8000-character cap cuts from the end, so the tag line is added after the cut.
        // Tag linking the phone event back to the Odoo meeting
        val tagLine = "\n" + "[OQC-ODOO:calendar.event:" + eventId + "]"
        val description = buildString {
            val userText = spec.description.trim()
            if (userText.isNotEmpty()) {
                append(userText)
                append("\n\n")
            }
            append("Also in Odoo (Odoo Quick Capture)")
            // Only a plain https link of limited length is appended
            val link = odooUrl?.trim()?.takeIf { url ->
                url.startsWith("https://") && url.length <= 300 && url.none { it.isWhitespace() }
            }
            if (link != null) {
                append(": ")
                append(link)
            }
        }.take(8000 - tagLine.length) + tagLine
        val result = odooClient.createEvent(
            syncKey,
            spec.copy(description = description),
            allowDuplicate = false
        )

        // The record pairs the Odoo id with the new phone id and stores the created start time as
        // remoteModified.
        if (result is Created) {
            calendarStore.removeEvent(
                PhoneEventRecord(
                    eventId,
                    result.eventId,
                    spec.calendarId,
                    syncKey,
                    spec.title,
                    result.event.startMillis,
                    System.currentTimeMillis()
                )
            )
        }
        // An AlreadyCreated result with no stored link is linked using the phone event's own fields,
        // but only if that event can still be read.
        if (result is AlreadyCreated && calendarStore.findById(eventId) == null) {
            val alive = try {
                queries.queryById(result.eventId)
            } catch (_: Exception) {
                null
            }
            if (alive != null) {
                calendarStore.removeEvent(
                    PhoneEventRecord(
                        eventId,
                        alive.id,
                        alive.calendarId,
                        syncKey,
                        alive.title,
                        alive.start,
                        System.currentTimeMillis()
                    )
                )
            }
        }
        return result
    }

    fun deleteEvent(eventId: Int, deleteOdooEvent: (Int) -> Any?): DeleteResult {
        val record = calendarStore.findById(eventId)
        val warnings = mutableListOf<String>()
        if (record != null) {
            // Only Removed or Unchanged removes the stored link; every other outcome
            // keeps it and adds a warning.
            when (val phoneResult = odooClient.deleteEvent(record.phoneEventId, force = false)) {
                is Removed,
                is Unchanged -> calendarStore.removeEventById(eventId)
                is LocallyChanged -> warnings += "The phone event was changed " +
                    "in the Calendar app, so it was kept."
                is CalendarMessageException -> warnings += "Phone calendar: ${phoneResult.message}"
                else -> warnings += "The phone event was not removed."
            }
        }

        // Odoo deletion runs even when phone removal warned or no link existed.
        var odooDeleted = false
        try {
            deleteOdooEvent(eventId)
            odooDeleted = true
        } catch (e: Exception) {
            warnings += "Odoo: ${e.message ?: "could not delete the meeting"}"
        }

        // Example: Odoo deleted but the phone event kept gives "Removed from Odoo. The phone event
        // was changed…".
        val message = when {
            odooDeleted && warnings.isEmpty() ->
                if (record != null) "Removed from Odoo and from the phone calendar."
                else "Removed from Odoo."
            else -> listOfNotNull(
                if (odooDeleted) "Removed from Odoo." else null,
                warnings
                    .joinToString(" ")
                    .takeIf { it.isNotEmpty() }
            ).joinToString(" ")
        }
        return DeleteResult(odooDeleted, message)
    }

    companion object {
        const val OPERATION_KEY_PREFIX = "odoo-"
    }
}
