package panels

/** Shows a panel again after its data changed. */
fun interface Refresher {
    fun refresh()
}
