/*
 * Holds one scheduled date and the ids assigned to it.
 */
package schedule

import java.time.LocalDate

data class Step(val date: LocalDate, val ids: List<Int>)
