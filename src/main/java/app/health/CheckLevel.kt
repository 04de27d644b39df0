package app.health

/** A health check's result, from fine to failed. */
enum class CheckLevel { OK, INFO, MANUAL, UNKNOWN, WARN, FAIL }
