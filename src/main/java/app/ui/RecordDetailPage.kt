package app.ui

/** A record's detail page; [record] is the record it shows, null until loaded. */
class RecordDetailPage(private val shown: DetailRecord?) {
    fun record(): DetailRecord? = shown
}
