/*
 * Sorts agenda items by bucket, then priority highest first, then bucket-specific tie-breaks,
 * source rank and key; the other kind compares byte arrays by length and then by the first
 * differing byte. Both casts assume callers pass only the type matching kind, otherwise a
 * ClassCastException is thrown.
 */
package app.odoo.sync

import app.util.ComparableUtils

// kind 0 orders agenda items; any other kind orders byte arrays.
class ItemComparator(val kind: Int) : Comparator<Any> {
    
    override fun compare(o1: Any, o2: Any): Int {
        return when (kind) {
            0 -> {
                val itemA = o1 as AgendaItem
                val itemB = o2 as AgendaItem
                val bucketComp = itemA.bucket.compareTo(itemB.bucket)
                if (bucketComp != 0) {
                    bucketComp
                } else {
                    // Arguments are swapped so the higher priority sorts first.
                    var res = itemB.priority compareTo itemA.priority
                    when (itemA.bucket) {
                        DeadlineBucket.OVERDUE, DeadlineBucket.NO_DEADLINE -> {
                            if (res == 0) {
                                res = ComparableUtils.compareNullable(itemA.due?.instant, itemB.due?.instant)
                            }
                        }
                        DeadlineBucket.UPCOMING -> {
                            // The due date outranks the priority in this bucket.
                            val dateComp = ComparableUtils.compareNullable(itemA.due?.localDate, itemB.due?.localDate)
                            if (dateComp != 0) {
                                return dateComp
                            }
                            // Within one date, the instant only breaks priority ties.
                            if (res == 0) {
                                res = ComparableUtils.compareNullable(itemA.due?.instant, itemB.due?.instant)
                            }
                        }
                        // Today's items fall straight through to source rank and key.
                        DeadlineBucket.TODAY -> {}
                    }
                    if (res != 0) {
                        res
                    } else {
                        // Sources missing from kindOrder rank 9, after any listed with a lower
                        // rank.
                        val sA = ActivitySummaries.kindOrder[itemA.source] ?: 9
                        val sB = ActivitySummaries.kindOrder[itemB.source] ?: 9
                        val sourceComp = sA.compareTo(sB)
                        if (sourceComp != 0) {
                            sourceComp
                        } else {
                            itemA.key.compareTo(itemB.key)
                        }
                    }
                }
            }
            else -> {
                val a = o1 as ByteArray
                val b = o2 as ByteArray
                if (a.size != b.size) {
                    // A shorter array always sorts first, whatever its contents.
                    a.size - b.size
                } else {
                    var diff = 0
                    for (i in a.indices) {
                        val ba = a[i]
                        val bb = b[i]
                        // Bytes compare as signed values, so a byte with the high bit set sorts
                        // before 0; equal arrays return 0.
                        if (ba.toInt() != bb.toInt()) {
                            diff = ba - bb
                            break
                        }
                    }
                    diff
                }
            }
        }
    }
}
