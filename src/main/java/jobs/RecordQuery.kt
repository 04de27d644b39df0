package jobs

import actions.LastRecord

/** A background read for the overlay's action sheet; kind 6 reads which record types the user may create. */
class RecordQuery(val kind: Int) : java.util.concurrent.Callable<Any?> {
    override fun call(): Any? = when (kind) {
        6 -> LastRecord.get()
        else -> throw IllegalArgumentException("RecordQuery kind $kind")
    }
}
