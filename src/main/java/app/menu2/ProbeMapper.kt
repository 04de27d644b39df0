package app.menu2

/**
 * kind 0 tests isAdministrative on a RangePair, and any kind above 2 does the same on a Pair's second.
 * Kinds 1 and 2 count ancestor ids.
 */
class ProbeMapper(val source: Pair<Map<Int, ActionBinding>, List<Int>>, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> {
                val probe = value as RangePair
                MenuLoader.isAdministrative(source, probe.from)
            }
            1 -> {
                val result = value as Pair<*, *>
                source.collectAncestorIds((result.second as RangePair).from.type).size
            }
            2 -> {
                val probe = value as RangePair
                source.collectAncestorIds(probe.from.type).size
            }
            else -> {
                val probe = (value as Pair<*, *>)
                MenuLoader.isAdministrative(source, (probe.second as RangePair).from)
            }
        }
    }
}
