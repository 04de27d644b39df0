package app.tasks

/**
 * Work that runs under the event store's guard, as [run]; the guard calls it through j().
 */
interface Persistable : c1.b_2 {
    fun run(): Any?

    override fun j(): Any? = run()
}
