package app.ui

/** A ready-made field set: the model, its field names and its label. */
class RawRecord(val model: String, val fields: List<String>, val label: String)
