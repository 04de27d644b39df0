/*
 * Holds one activity due for the user, with its linked record, summary, type name, deadline and a
 * phone number.
 */
package app.activity2

import java.time.LocalDate

internal data class ActRow(
    val id: Int,
    val resModel: String,
    val resId: Int,
    val resName: String,
    val summary: String,
    val typeName: String,
    val deadline: LocalDate,
    val phone: String,
)
