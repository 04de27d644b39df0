package app.assist.state

import app.util.Outcome

/**
 * Outcome carrying a list of records of any type.
 */
data class Several(
    val records: List<Any>
) : Outcome()
