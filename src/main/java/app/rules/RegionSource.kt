package app.rules

/** Where the default calling code came from. */
enum class RegionSource { MANUAL, COMPANY, LOCALE, DEFAULT }
