package app.company

/** Loads the companies saved with the login: the fallback when no live source names one. */
fun interface SavedCompaniesLoader {
    fun load(): IdInfoList?
}
