/*
 * Persists JSON arrays on disk for one of three uses, chosen once in the constructor by kind: the
 * state object, calendar log entries, or queued task operations. Every read and write goes through
 * a PayloadHolder, and when its array is empty the raw file is parsed directly and, if non-empty,
 * copied into the holder. Each save is a full read-modify-write cycle: read all entries, drop any
 * with the same opId, append the new one, trim to a cap and rewrite the whole array. All list
 * methods are @Synchronized on the instance, so these cycles never interleave within one JobStore.
 */
package app.tasks2

import app.calendar.PendingCalendarOp
import app.reminder.ActivityComparator
import app.ui.PayloadHolder
import org.json.JSONArray
import org.json.JSONObject
import outbox.HistoryStore
import java.io.File

/**
 * JSON-array backed store. [kind] picks the backing file: 1 the state file, 2 the calendar log,
 * anything else the Google Tasks jobs.
 */
class JobStore(
    dir: File,
    kind: Int = 0
) {
    /**
     * For kind 1 this is the directory itself, which directory returns; otherwise it is the same
     * JSON file the store writes, and the fallback reads in readRawArray and readCalendarEntries
     * read it directly.
     */
    private val file: File

    private val store: PayloadHolder

    init {
        when (kind) {
            1 -> {
                // The state store points at state.json inside dir, while file keeps the folder.
                file = dir

                store =
                    PayloadHolder(
                        File(dir, "state.json"),
                        HistoryStore.PLAIN_MODE
                    )
            }

            2 -> {
                file =
                    File(dir, "calendar_log.json")

                store =
                    PayloadHolder(
                        file,
                        HistoryStore.PLAIN_MODE
                    )
            }

            else -> {
                file =
                    File(dir, "google_tasks_jobs.json")

                store =
                    PayloadHolder(
                        file,
                        HistoryStore.PLAIN_MODE
                    )
            }
        }
    }

    /** Kind 1: the folder of the store. */
    val directory: File get() = file

    /** Kind 1: the state file's object; empty when it is missing or unreadable. */
    fun readState(): JSONObject = store.readJsonObject()

    /** Kind 1: replaces the state file's content. */
    fun writeState(text: String) = store.writeFileText(text)

    /**
     * Parses each element with GoogleTasksHelper.parseStoredTask; an element that is not an object
     * or fails to parse is dropped, so one bad entry never fails the whole read.
     */
    @Synchronized
    fun readOperations(): ArrayList<PendingOperation> {
        val operationArray =
            readRawArray()

        return (0 until operationArray.length())
            .mapNotNullTo(ArrayList()) { index ->
                runCatching {
                    GoogleTasksHelper.parseStoredTask(
                        operationArray.getJSONObject(index)
                    )
                }
                    .getOrNull()
            }
    }

    /**
     * This is a linear scan over a fresh read that returns the first entry with this opId, or null
     * if there is none.
     */
    @Synchronized
    fun findOperation(opId: String): PendingOperation? {
        return readOperations()
            .firstOrNull { operation ->
                operation.opId == opId
            }
    }

    /**
     * This calls readOperations while holding the lock; JVM monitors are reentrant, so the nested
     * synchronized call does not block.
     */
    @Synchronized
    fun saveOperation(operation: PendingOperation) {
        val operations =
            readOperations()
                .filterNot { existing ->
                    existing.opId == operation.opId
                }
                .toMutableList()

        // An updated operation is removed and re-added, so it always ends up last.
        operations.add(operation)

        // For example, 61 entries after the add give an overflow of 1, and 60 or fewer give no
        // trimming.
        var overflow = operations.size - MAX_TRACKED

        // Over the limit: drop finished operations first, in comparator order.
        if (overflow > 0) {
            // Only DONE, CANCELLED and FAILED entries are removal candidates. With 61 entries and
            // none finished, all 61 are written. The operation just added is a candidate too if it
            // is finished.
            operations.filter { existing ->
                existing.status == TaskStatus.DONE ||
                    existing.status == TaskStatus.CANCELLED ||
                    existing.status == TaskStatus.FAILED
            }
                .sortedWith(
                    ActivityComparator(3)
                )
                .forEach { finished ->
                    if (overflow > 0) {
                        // This removes the first entry equal to finished under data-class
                        // equality.
                        operations.remove(finished)
                        overflow -= 1
                    }
                }
        }

        val array =
            JSONArray().apply {
                operations.forEach { existing ->
                    put(existing.toJson())
                }
            }

        store.writeFileText(array.toString())
    }

    /** The stored array, or the legacy file's content copied into the store when the store is empty. */
    @Synchronized
    fun readRawArray(): JSONArray =
        store.readJsonArray().takeIf { it.length() > 0 }
            ?: run {
                // This path runs only when the store's array is empty. Any read or JSON error
                // yields null.
                val legacyArray =
                    runCatching {
                        JSONArray(
                            file.readText(Charsets.UTF_8)
                        )
                    }
                        .getOrNull()

                // A missing or unparsable file gives an empty array and writes nothing.
                if (legacyArray == null) {
                    JSONArray()
                } else {
                    // Only a non-empty array is copied into the store. A failed write is ignored,
                    // and the parsed array is still returned.
                    if (legacyArray.length() > 0) {
                        runCatching {
                            store.writeFileText(legacyArray.toString())
                        }
                    }

                    legacyArray
                }
            }

    /**
     * Uses the same empty-store fallback as readRawArray, then maps the short JSON keys to
     * PendingCalendarOp by position. "op" and "id" are required, so an entry without them throws
     * and is skipped. The other keys default to 0, "" or false.
     */
    @Synchronized
    fun readCalendarEntries(): ArrayList<PendingCalendarOp> {
        val array =
            store.readJsonArray()
                .takeIf { it.length() > 0 }
                ?: run {
                    val legacyArray =
                        runCatching {
                            JSONArray(
                                file.readText(Charsets.UTF_8)
                            )
                        }
                            .getOrNull()

                    if (legacyArray != null && legacyArray.length() > 0) {
                        runCatching {
                            store.writeFileText(legacyArray.toString())
                        }

                        legacyArray
                    } else {
                        JSONArray()
                    }
                }

        return (0 until array.length())
            .mapNotNullTo(ArrayList()) { index ->
                runCatching {
                    val item = array.getJSONObject(index)

                    PendingCalendarOp(
                        item.getString("op"),
                        item.getLong("id"),
                        item.optLong("cal"),
                        item.optString("title"),
                        item.optLong("s"),
                        item.optLong("e"),
                        item.optBoolean("ad"),
                        item.optLong("c"),
                        item.optBoolean("u")
                    )
                }
                    .getOrNull()
            }
    }

    /**
     * Saves append, so lastOrNull picks the most recently saved entry for this event.
     */
    @Synchronized
    fun findCalendarEntry(eventId: Long): PendingCalendarOp? {
        return readCalendarEntries()
            .lastOrNull { entry ->
                entry.eventId == eventId
            }
    }

    /**
     * Replaces by opId and appends, then keeps only the newest MAX_CALENDAR entries,
     * whatever their state. With 30 stored, saving a new one drops the oldest.
     */
    @Synchronized
    fun saveCalendarEntry(entry: PendingCalendarOp) {
        val entries =
            readCalendarEntries()
                .filterNot { saved ->
                    saved.opId == entry.opId
                }
                .toMutableList()

        // An updated entry moves to the end and so counts as newest for takeLast.
        entries.add(entry)
        writeCalendarEntries(entries.takeLast(MAX_CALENDAR))
    }

    /**
     * This overwrites the file with exactly these entries, with no dedupe or trimming.
     */
    @Synchronized
    fun writeCalendarEntries(entries: List<PendingCalendarOp>) {
        val array =
            JSONArray().apply {
                entries.forEach { entry ->
                    put(entry.toJson())
                }
            }

        store.writeFileText(array.toString())
    }

    companion object {
        /**
         * This is a soft cap, because only finished operations are trimmed to reach it.
         */
        private const val MAX_TRACKED =
            60

        private const val MAX_CALENDAR =
            30
    }
    /** [findOperation] under the name TaskSaver's callers use (records.find). */
    fun find(opId: String): PendingOperation? = findOperation(opId)
}
