package app.menu2

import app.ui.PayloadHolder

/**
 * kind 0 tests isAdministrative on a Probe, and any kind above 2 does the same on a Pair's second.
 * Kinds 1 and 2 count ancestor ids.
 */
class ProbeMapper(val source: PayloadHolder, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> {
                val probe = value as Probe
                MenuFilters.isAdministrative(source, probe.call)
            }
            1 -> {
                val result = value as Pair<*, *>
                source.collectAncestorIds((result.second as Probe).call.id).size
            }
            2 -> {
                val probe = value as Probe
                source.collectAncestorIds(probe.call.id).size
            }
            else -> {
                val probe = (value as Pair<*, *>)
                MenuFilters.isAdministrative(source, (probe.second as Probe).call)
            }
        }
    }
}
