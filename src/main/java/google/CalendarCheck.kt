package google

import android.provider.CalendarContract

/** Whether events can be added to a phone calendar. */
object CalendarCheck {
    /**
     * Why [account] cannot use a calendar with [accessLevel] (CalendarContract's levels), or null
     * when it can; a calendar the user does not own ([owned] false) cannot take new events either.
     */
    @JvmStatic
    fun problem(account: String, accessLevel: Int, owned: Boolean): String? = when {
        accessLevel < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR -> "This calendar is read-only. Choose one you can edit."
        !owned -> "This calendar is not owned by " + account.ifBlank { "your account" } + ". Choose one of your own."
        else -> null
    }
}
