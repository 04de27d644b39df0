/*
 * Acts on a shared reference cell, chosen by mode: 0 or 1 returns the held string, 2 clears it,
 * and any other mode cancels the held Job, throwing if the cell is null.
 */
package app.ui

import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class ResettableAction(
    private val ref: Ref.ObjectRef<Any?>, private val mode: Int
) : () -> Any? {
    override fun invoke(): Any? = when (mode) {
        0, 1 -> ref.element as String?
        2 -> {
            ref.element = null
            Unit
        }
        else -> {
            val handle = ref.element
                ?: throw UninitializedPropertyAccessException("lateinit property handle has not been initialized")
            (handle as Job).cancel()
            Unit
        }
    }
}
