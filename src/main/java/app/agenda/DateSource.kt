package app.agenda

import java.time.LocalDate

/** Where the agenda takes today's date from. */
interface DateSource {
    fun today(): LocalDate
}
