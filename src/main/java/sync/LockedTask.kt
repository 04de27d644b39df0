package sync

/** Work that runs its [worker] while holding [lock] (TaggedRunnable kind 12). */
class LockedTask(val lock: Any, val worker: Any)
