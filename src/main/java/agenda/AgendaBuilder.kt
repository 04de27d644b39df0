package agenda

import app.velmelor.ActivityItem
import app.velmelor.ERROR_CODES

/** Puts the records' details read for My day on its items. */
object AgendaBuilder {
    /** The error codes that end the whole load (connection and session), not just one model's details. */
    val fatalCodes: Set<String> = ERROR_CODES

    /**
     * Each item whose record has a row in [details] (by model, then record id) gets the row's
     * display name as its note; the list's slot is replaced, as ActivityItem is immutable.
     */
    fun attach(details: Map<String, Map<*, *>>, items: ArrayList<ActivityItem>) {
        for (i in items.indices) {
            val item = items[i]
            val row = details[item.model]?.get(item.recordId) as? Map<*, *> ?: continue
            val name = row["display_name"]?.toString().orEmpty()
            if (name.isEmpty() || name == item.note) continue
            items[i] = ActivityItem(item.kind, item.bucket, item.model, item.recordId, item.title, item.subtitle, item.dueDate, item.count, name)
        }
    }
}
