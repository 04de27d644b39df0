package app.core

/**
 * Where a debounced duplicate search (SearchDebouncer) looks: records of [model], compared on
 * the typed values of [fields] and read back with them.
 */
class Session(val model: String, val fields: List<String>)
