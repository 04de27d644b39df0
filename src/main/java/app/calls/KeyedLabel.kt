package app.calls

/** A [label] stored under its [key]. */
data class KeyedLabel(val key: String?, val label: String?)
