package app.velmelor

/** Why one source of My Day could not be read. */
enum class FetchFailure { DENIED, MISSING, ERROR }
