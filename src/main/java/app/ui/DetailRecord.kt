package app.ui

/** A record as its detail page shows it: its [displayName] and its [fields]. */
class DetailRecord(val displayName: String?, val fields: RecordFields)
