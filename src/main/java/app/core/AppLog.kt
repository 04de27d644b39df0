package app.core

/** Capture diagnostics: each line goes to [sink] when one is set, else nowhere. */
object AppLog {
    @Volatile var sink: Sink? = null

    /** Takes one diagnostic line. */
    fun interface Sink {
        fun write(line: String)
    }
}
