package app.ui

class InputHandler(private val owner: ActivityFilter, private val kind: Int) : (Any?) -> Any {
    override fun invoke(o: Any?): Any {
        when (kind) {
            0 -> {
                // Here o is a bucket ordinal; an out-of-range index throws. A new bucket resets
                // the page and query, so its list starts from the first page.
                val index = o as Int
                val bucket = ActivityBucket.values()[index]
                val filter = owner
                filter.bucket = bucket
                filter.page = 0
                filter.query = ""
                val adapter = filter.screen.adapter
                adapter?.refresh()
                return Unit
            }
            // In every other kind, o is a message string. Loading is cleared before the message is
            // shown.
            1 -> { val message = o as String
            owner.loading = false
            owner.screen.host.showMessage(message) }
            2 -> { val message = o as String
            owner.loading = false
            owner.screen.host.showMessage(message) }
            else -> { val message = o as String
            owner.loading = false
            owner.screen.host.showMessage(message) }
        }
        return Unit
    }
}
