/*
 * Groups the activity types, users and stages from one background fetch.
 */
package app.calls

data class SheetData(
    val types: List<*>,
    val users: List<*>,
    val stages: List<*>,
)
