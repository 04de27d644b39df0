/*
 * Writes one filter control's new value into the shared reference cell: kinds 0 and 1 replace the
 * cell with the string itself, and every other kind copies the FilterSpec already in the cell with
 * one field changed.
 */
package app.ui

import app.filter.FilterSpec
import kotlin.jvm.internal.Ref

/** Applies a filter control's value to the state held in [state]; [kind] selects the field. */
internal class FilterUpdater(
    private val state: Ref.ObjectRef<Any?>,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> state.element = value as String
            1 -> state.element = value as String
            // Kinds 2 and above need the cell to hold a FilterSpec, so after kind 0 or 1 has
            // stored a string this cast throws ClassCastException.
            2 -> state.element = (state.element as FilterSpec).copy(name = value as String)
            3 -> {
                val set = value as Set<*>
                state.element = (state.element as FilterSpec).copy(priorityMin = (set.first() as Number).toInt())
            }
            4 -> state.element = (state.element as FilterSpec).copy(city = value as String)
            5 -> {
                val set = value as Set<*>
                // Only the set's first element is read, and an empty set makes first() throw;
                // mineOnly becomes true only for 0, while archivedOnly below becomes true only for
                // 1.
                state.element = (state.element as FilterSpec).copy(mineOnly = (set.first() as Number).toInt() == 0)
            }
            else -> {
                val set = value as Set<*>
                state.element = (state.element as FilterSpec).copy(archivedOnly = (set.first() as Number).toInt() == 1)
            }
        }
    }
}
