package schedule

/** One way to put a reminder off: its [label] and how many [minutes] it waits. */
class SnoozeChoice(@JvmField val label: String, @JvmField val minutes: Int)
