/*
 * Turns access data into display values in a mode fixed by the constructor: mode 1 maps a type id
 * to an availability flag, and mode 0 maps a compatibility row to status text.
 */
package app.ui

import app.capture.model.AccessResult
import app.capture.model.CompatRow

private class FieldStatusMapper private constructor(
    private val cache: AccessResult?,
    private val mode: Int,
) : Function1<Any?, Any?> {
    constructor(logger: Any?, cache: AccessResult) : this(cache, 0)

    constructor(cache: AccessResult?) : this(cache, 1)

    override fun invoke(value: Any?): Any? {
        if (mode != 0) {
            // Ids without an access entry count as enabled.
            return cache?.accessMap?.get(value as String)?.available ?: true
        }
        val row = value as CompatRow
        // Mode 0 is only built with a non-null cache.
        val denied = cache!!.accessMap[row.typeId]
        return if (!row.available) {
            "${row.label}: not available - ${row.reason ?: denied?.reason ?: "unknown"}"
        } else {
            if (!row.available || row.missing.isNotEmpty() || row.mismatched.isNotEmpty() || denied?.reason != null) {
                // Example: with missing [a, b] and no denied reason, this gives "Label: available"
                // followed by a new line "  missing in your Odoo: a, b".
                buildString {
                    append("${row.label}: ${denied?.reason ?: "available"}")
                    if (row.missing.isNotEmpty()) {
                        append("\n  missing in your Odoo: " + row.missing.joinToString(", "))
                    }
                    if (row.mismatched.isNotEmpty()) {
                        append("\n  different type: " + row.mismatched.joinToString("; "))
                    }
                }
            } else "${row.label}: OK"
        }
    }
}
