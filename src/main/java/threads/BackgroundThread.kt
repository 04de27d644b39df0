package threads

/** A thread that runs one background [task] (a Task or other zero-argument function). */
class BackgroundThread(task: () -> Any?) : Thread({ task() })
