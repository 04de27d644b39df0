package app.tabs

/**
 * A tabbed panel's switch (app.ui.TaskRunner's last kind): [panel] holds the selected tab, a cache
 * that a tab change empties, and the redraw.
 */
class TabController(val panel: Panel) {

    interface Panel {
        var selectedTab: Int
        val cache: Cache
        fun refresh()
    }

    /** The tab's loaded rows, by key. */
    class Cache {
        val map = LinkedHashMap<Any?, Any?>()
    }
}
