package app.core

/**
 * Extra values keyed by their key objects.
 */
abstract class Extras {
    val map: MutableMap<Any, Any?> = LinkedHashMap()
}
