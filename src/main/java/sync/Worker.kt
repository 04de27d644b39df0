package sync

/** The work a LockedTask runs (TaggedRunnable kind 12). */
interface Worker {
    fun process()
}
