package device

/** What an IntentSpec opens: the app's own page in the maker's screens, or a general Settings page. */
enum class IntentTarget { GENERIC, VENDOR }
