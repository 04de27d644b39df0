package contacts

/**
 * Contacts looked up by a name hint (ActivityDraft 22 asks it before the name resolver); [current]
 * is the cache in use, none until one is set.
 */
abstract class NameHintCache {
    abstract fun lookup(hint: String): Any?

    companion object {
        @JvmStatic
        @Volatile
        var current: NameHintCache? = null
    }
}
