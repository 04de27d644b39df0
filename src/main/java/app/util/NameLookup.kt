package app.util

/** Finds a record for a normalized contact name; set by whoever can search, null until then. */
object NameLookup {
    @JvmField @Volatile var resolver: ((String) -> Any?)? = null
}
