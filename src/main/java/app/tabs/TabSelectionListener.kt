package app.tabs

/** Told the index of the tab the user picked. */
fun interface TabSelectionListener {
    fun onTabSelected(index: Int)
}
