package app.activity2

/** The digest notifications the user can turn on. */
enum class DigestKind { STALE, MORNING, EVENING, WEEKLY;

    /** The switch's name in Settings > Helpers > Smart helpers. */
    val label: String
        get() = when (this) {
            STALE -> "Quiet leads"
            MORNING -> "Morning summary"
            EVENING -> "Evening wrap-up"
            WEEKLY -> "Weekly summary"
        }
}
