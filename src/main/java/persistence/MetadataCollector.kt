package persistence

import android.database.Cursor

/**
 * Reads event_metadata rows (event_id, name, value) into [metadata], by event id.
 */
class MetadataCollector(@JvmField val metadata: HashMap<Long, Set<MetadataEntry>>) : TransactionFunction {
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        while (cursor.moveToNext()) {
            val eventId = cursor.getLong(0)
            val entries = metadata[eventId] as HashSet<MetadataEntry>? ?: HashSet<MetadataEntry>().also { metadata[eventId] = it }
            entries.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
        }
        return null
    }
}
