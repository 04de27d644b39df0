/*
 * Extension helpers over untyped sequences: counting a generator by draining a GeneratorIterator,
 * taking a prefix, fetching the first element, and collecting into a list or set. The collectors
 * handle zero and one element before allocating a growable collection.
 */
package app.sequence

import app.settings2.ActionMapper
import common.CollectionsJvm
import o5.l_2

object SequenceUtils {
    /**
     * constrainOnce makes a second iteration throw, since the wrapped iterator can be consumed
     * only once.
     */
    fun Iterator<Any?>.asSequence(): Sequence<Any?> = Sequence { this }.constrainOnce()

    fun l5.i_2.count(): Int {
        val iterator = GeneratorIterator(this)
        var index = 0
        while (iterator.hasNext()) {
            iterator.next()
            // index turns negative only after wrapping past Int.MAX_VALUE, which is then reported
            // as a count overflow.
            index++
            if (index < 0) CollectionsJvm.throwCountOverflow()
        }
        return index
    }

    /**
     * Assumes every element is itself a sequence; an element that is not one fails with a cast
     * error when it is reached.
     */
    @Suppress("UNCHECKED_CAST")
    fun Sequence<Any?>.toGenerator(): Sequence<Any?> = (this as Sequence<Sequence<Any?>>).flatten()

    fun Sequence<Any?>.firstOrNull(): Any? {
        val iterator = iterator()
        if (!iterator.hasNext()) return null
        return iterator.next()
    }

    fun Sequence<Any?>.mapNotNull(transform: (Any?) -> Any?) =
        FilteredSequence(SelectSequence(this, l_2 { transform(it) }, 1), false, l_2 { ActionMapper(17)(it) })

    /**
     * Zero returns EmptySequence; a SkippableSequence bounds itself instead of being wrapped.
     */
    fun Sequence<Any?>.take(count: Int): Sequence<Any?> {
        if (count < 0) {
            throw IllegalArgumentException("Requested element count $count is less than zero.")
        }
        if (count == 0) return EmptySequence.INSTANCE as Sequence<Any?>
        // A SkippableSequence bounds itself: its drop keeps the first count elements.
        if (this is SkippableSequence) return this.drop(count) as Sequence<Any?>
        return TakeSequence(this, count) as Sequence<Any?>
    }

    fun Sequence<Any?>.toList(): List<Any?> {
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

    fun Sequence<Any?>.toSet(): Set<Any?> {
        val iterator = iterator()
        if (!iterator.hasNext()) return emptySet()
        val first = iterator.next()
        if (!iterator.hasNext()) return setOf(first)
        // LinkedHashSet keeps first-seen order and drops later duplicates, so a, b, a gives {a,
        // b}.
        val set = LinkedHashSet<Any?>()
        set.add(first)
        while (iterator.hasNext()) {
            set.add(iterator.next())
        }
        return set
    }
}
