package app.menu2

/** One pending request for a model. */
internal class ModelRequest(val key: String, val model: String, val title: String?, val active: Boolean) {
    /**
     * Callbacks that receive the CatalogEntry resolved for this request.
     */
    val pending = ArrayList<Function1<CatalogEntry, *>>()
}
