package app.menu

/**
 * A labelled row of three counts, as ChainedComparator's kinds 5 and 6 order them: by [label]
 * (case-insensitively), or by the sum of [primary], [secondary] and [tertiary].
 */
data class NamedValues(val label: String, val primary: Int, val secondary: Int, val tertiary: Int)
