/*
 * Wraps an array of enum constants as a read-only, serializable list, and answers membership and
 * index lookups in constant time by using each element's ordinal as its array position.
 */
package app.enums

import java.io.Serializable

/**
 * Provided implementation of the [EnumEntries] interface for `entries` creation.
 * 为'entries'创建提供的[EnumEntries]接口的实现。
 */
private class EnumEntriesList(private val entries: Array<out Enum<*>>) : AbstractList<Enum<*>>(), EnumEntries<Enum<*>>, Serializable {

    override val size: Int
        get() = entries.size

    /**
     * Uses the ordinal as the array index instead of scanning, then checks equality, which rejects
     * a constant of another enum whose ordinal falls in range.
     */
    override fun contains(element: Enum<*>): Boolean {
        val ordinal = element.ordinal
        if (ordinal < 0 || ordinal >= entries.size) return false
        return entries[ordinal] == element
    }

    override fun get(index: Int): Enum<*> {
        val size = entries.size
        if (index < 0 || index >= size)
            throw IndexOutOfBoundsException("index: $index, size: $size")
        return entries[index]
    }

    override fun indexOf(element: Enum<*>): Int {
        val ordinal = element.ordinal
        if (ordinal < 0 || ordinal >= entries.size) return -1
        return if (entries[ordinal] == element) ordinal else -1
    }

    /**
     * Constants are unique, so the first and last index are the same.
     */
    override fun lastIndexOf(element: Enum<*>): Int {
        val ordinal = element.ordinal
        if (ordinal < 0 || ordinal >= entries.size) return -1
        return if (entries[ordinal] == element) ordinal else -1
    }
}
