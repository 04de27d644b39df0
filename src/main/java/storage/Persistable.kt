package storage

/**
 * Work that runs under the event store's guard, as [execute]; the guard calls it through j().
 */
interface Persistable : c1.b_2 {
    fun execute(): Any?

    override fun j(): Any? = execute()
}
