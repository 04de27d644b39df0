/*
 * Turns a value into display text for a ValueFormatter host. With kind 0 it phrases an
 * ActivityChange as a short English fragment, using the host's field labels and formatter; any
 * other kind passes the value straight to host.format.
 */
package app.rules

class ItemDescriber(private val host: ValueFormatter, private val kind: Int) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        when (kind) {
            0 -> {
                val action = o as ActivityChange
                return when (action) {
                    is FieldSet -> {
                        val labels = host.fields as FieldLabels
                        labels.label(action.field).lowercase() + " " + host.format(action.value)
                    }
                    is Tags -> {
                        // Pluralises on count: ["a"] gives tag "a", while ["a","b"] gives tags
                        // "a", "b".
                        val tags = action.items
                        "tag" + (if (tags.size > 1) "s" else "") + " " + tags.joinToString(", ") { "\"$it\"" }
                    }
                    is NoteAdded -> "a note in the description"
                    is FollowUpValue -> {
                        val spec = action.value
                        val type = spec.activityType?.recordName?.lowercase() ?: "activity"
                        // Zero days reads "today", 1 gives "in 1 day", 3 gives "in 3 days"; a
                        // missing activity type falls back to "activity".
                        val days = spec.days
                        "follow-up " + type + " " +
                            (if (days == 0) "today" else "in " + days + " day" + (if (days != 1) "s" else ""))
                    }
                }
            }
            else -> return host.format(o)
        }
    }
}
