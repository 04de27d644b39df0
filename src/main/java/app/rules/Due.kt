package app.rules

import java.time.LocalDate

/** A due date, with an ambiguity flag, a hint and a candidate date. */
data class Due(val date: LocalDate? = null, val ambiguous: Boolean = false, val hint: String = "", val candidate: LocalDate? = null) {
    companion object {
        /**
         * Shared all-defaults instance: no date, not ambiguous, empty hint.
         */
        val DEFAULT = Due()
    }
}
