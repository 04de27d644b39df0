package app.session

/** The open session the start page reads (ValueMapper kind 1); null while none is open. */
object SessionStore {
    @Volatile
    var current: OpenSession? = null
}

/** A session as the start page reads it: loaded first, then its account and options. */
interface OpenSession {
    val account: String?
    val options: SessionOptions?

    fun ensureLoaded()
}

/** A session's options: whether they are enabled. */
interface SessionOptions {
    val enabled: Boolean
}
