package app.ui

/** Told how moving an agenda item to another day went. */
fun interface RescheduleCallback : DoneCallback
