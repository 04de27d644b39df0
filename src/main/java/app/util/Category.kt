package app.util

/** Holds the mapper App sets at start. */
object Category {
    @Volatile var mapper: ((Any?) -> Any?)? = null
}
