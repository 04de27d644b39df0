package app.capture.model

/** One page of a record list (RecordListLoader's): a search page ([OdooSearchHelper.SearchPage]). */
typealias RecordPage = OdooSearchHelper.SearchPage

/** How many rows the list has read with this page: where the next page starts. */
val RecordPage.count: Int get() = nextOffset
