package app.ui

/** A capture waiting for its form: the record type it asks for. */
class PendingCapture(val typeId: String?)
