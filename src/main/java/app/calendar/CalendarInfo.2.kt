package app.calendar

/**
 * A calendar as Android lists it, with the account it belongs to.
 */
class CalendarInfo2(
    val id: Long,
    val accountName: String,
    val email: String,
    val accountType: String,
    val accessLevel: Int,
    val visible: Boolean,
    /** Whether Android syncs this calendar. */
    val syncEnabled: Boolean,
    /** When set, the calendar always counts as the user's own. */
    val anyOwner: Boolean,
    val displayName: String,
) {
    /** Whether the calendar is shown in the phone's calendar app. */
    val isVisible: Boolean get() = visible

    /** Short label for the kind of account the calendar belongs to. */
    val accountLabel: String get() = when {
        // Google is tested first. Type "org.x.caldav" gives "Caldav", and a type ending in '.'
        // gives "Other".
        isGoogle -> "Google"
        accountType.equals("exchange", ignoreCase = true) -> "Exchange"
        isLocal -> "Phone only"
        else -> accountType.substringAfterLast('.')
            .replaceFirstChar { it.uppercase() }
            .ifBlank { "Other" }
    }

    /**
     * True when [anyOwner] is set, or the owner is an address that matches
     * the calendar's account name.
     */
    val isOwnedByUser: Boolean get() =
        anyOwner || (email.contains('@') && accountName.equals(email, ignoreCase = true))

    /**
     * Levels of 500 and above count as writable.
     */
    val isWritable: Boolean get() = accessLevel >= 500
    /**
     * Exact, case-sensitive match, unlike the Exchange and LOCAL tests.
     */
    val isGoogle: Boolean get() = accountType == "com.google"

    /** A local ("on this device") calendar, or one without an account type. */
    val isLocal: Boolean get() =
        accountType.equals("LOCAL", ignoreCase = true) || accountType.isEmpty()

    /** The calendar's shown name ([displayName]). */
    val name: String get() = displayName

    /** [accountName] as the meeting form shows it. */
    val account: String get() = accountName
}
