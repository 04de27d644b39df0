package app.rules

/** How much a check finding matters: a warning, or information only. */
enum class Severity { WARN, INFO }
