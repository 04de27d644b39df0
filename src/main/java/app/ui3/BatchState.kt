package app.ui3

/** A handled batch, by the key TaskRunner kind 0 records it under. */
class BatchState(val key: String)
