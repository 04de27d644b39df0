package app.company

/** Maps every string to null. */
object NullTransform : (String) -> String? {
    /**
     * The input is ignored; the result is always null.
     */
    override fun invoke(raw: String): String? = null
}
