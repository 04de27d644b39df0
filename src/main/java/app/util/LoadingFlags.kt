package app.util

/** Whether saved notes are composed from the capture (the "composedNotes" setting); App sets it at start. */
object LoadingFlags {
    @JvmField var isReady: Boolean = true
}
