package app.controllers

/** Drives a searchable record list: its [list] holds the query and reloads. */
class ListController(val list: RecordList) {

    /** A list of records filtered by [query]; [reload] reads it again (forced: past any cache). */
    interface RecordList {
        var query: String?
        fun reload(force: Boolean)
    }
}
