package dismiss

/**
 * The My day items the user dismissed. Off until a [store] is set: My day then drops the items
 * dismissed for the day.
 */
object Dismissals {
    @Volatile var store: DismissStore? = null

    fun isEnabled(): Boolean = store != null

    /** The dismissed record ids, by period. */
    class DismissStore {
        private val byPeriod = HashMap<DismissPeriod, MutableList<Int>>()

        fun dismiss(period: DismissPeriod, recordId: Int) {
            synchronized(byPeriod) { byPeriod.getOrPut(period) { ArrayList() }.add(recordId) }
        }

        fun forPeriod(period: DismissPeriod): Dismissed? = synchronized(byPeriod) { byPeriod[period]?.let { Dismissed(ArrayList(it)) } }
    }

    class Dismissed(private val recordIds: List<Int>) {
        fun ids(): List<Int> = recordIds
    }
}
