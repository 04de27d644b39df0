package app.session

/** A record being created for a model: its [label] (the record type's name) and the [record] open for it, if any. */
class ModelSession(val label: String, val record: SessionRecord?)
