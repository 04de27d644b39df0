package guard

/** Work run while the event store is held: execute() does it and returns its result. */
interface CriticalSection {
    fun execute(): Any?
}
