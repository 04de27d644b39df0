package app.menu2

/** One pending request for a model. */
internal class ModelRequest(val key: String, val model: String, val mTitle: String?, val active: Boolean) {
    /**
     * The menus (with their app root) and window actions that lead to this model.
     */
    val pending = ArrayList<Pair<RangePair, WindowAction>>()
}
