package app.company

/** The company scopes: finding records, and the day's lists. */
enum class CompanyScope2 { FIND, DAY }
