package app.calls

/** Where the call tracker writes each ended call, with the lookup made for it (null when none). */
fun interface CallLog {
    fun record(e: EndedCall, result: LookupResult?)
}
