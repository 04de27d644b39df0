package app.sequence

import app.settings2.ActionMapper
import common.CollectionsJvm

object SequenceUtils {
    fun Iterator<Any?>.asSequence() = IterableSequence(b5.r_2(1, this))

    /**
     * Counts by draining a GeneratorIterator; index wrapping negative past Int.MAX_VALUE raises
     * the overflow error.
     */
    fun l5.i_2.count(): Int {
        val iterator = GeneratorIterator(this)
        var index = 0
        while (iterator.hasNext()) {
            iterator.next()
            index++
            if (index < 0) CollectionsJvm.throwCountOverflow()
        }
        return index
    }

    fun ItemSequence.toGenerator() = l5.i_2(this, 1, ActionMapper(16))

    fun b5.r_2.firstOrNull(): Any? {
        val iterator = iterator()
        if (!iterator.hasNext()) return null
        return iterator.next()
    }

    fun ItemSequence.mapNotNull(transform: (Any?) -> Any?) =
        FilteredSequence(SelectSequence(this, transform, 1), false, ActionMapper(17))

    /**
     * Zero returns EmptyItemSequence; a SliceableSequence uses its own take instead of being
     * wrapped.
     */
    fun ItemSequence.take(count: Int): ItemSequence {
        if (count < 0) {
            throw IllegalArgumentException("Requested element count $count is less than zero.")
        }
        if (count == 0) return EmptyItemSequence
        if (this is SliceableSequence) return this.take(count)
        return LimitedSequence(this, count)
    }

    /**
     * One element gives a single-element list; an ArrayList is only built for two or more.
     */
    fun ItemSequence.toList(): List<Any?> {
        val iterator = iterator()
        if (!iterator.hasNext()) return emptyList()
        val first = iterator.next()
        if (!iterator.hasNext()) return listOf(first)
        val list = ArrayList<Any?>()
        list.add(first)
        while (iterator.hasNext()) {
            list.add(iterator.next())
        }
        return list
    }

    /**
     * LinkedHashSet keeps first-seen order and drops later duplicates.
     */
    fun ItemSequence.toSet(): Set<Any?> {
        val iterator = iterator()
        if (!iterator.hasNext()) return emptySet()
        val first = iterator.next()
        if (!iterator.hasNext()) return setOf(first)
        val set = LinkedHashSet<Any?>()
        set.add(first)
        while (iterator.hasNext()) {
            set.add(iterator.next())
        }
        return set
    }
}
