package shared

/** Where debug lines go: [sink], when one is set. */
object DebugLog {
    @JvmStatic
    var sink: Sink? = null

    fun interface Sink {
        fun log(message: String)
    }
}
