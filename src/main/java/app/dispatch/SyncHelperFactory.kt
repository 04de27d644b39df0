package app.dispatch

/**
 * The event store's provider under the roles the runtime binds it to (event store, guard, the
 * scheduler's store): get() gives what [source], a provider, makes. [kind] is the binding's number.
 */
class SyncHelperFactory(@JvmField val kind: Int, @JvmField val source: Any?) : x0.b_2 {
    override fun get(): Any? = (source as q2.Provider).get()
}
