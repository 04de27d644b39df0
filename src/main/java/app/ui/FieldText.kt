/*
 * Turns raw validation messages and field values into the short texts the capture form shows.
 * toFriendlyError checks the four patterns and three fixed strings, returns at the first match,
 * and otherwise returns the trimmed input unchanged. The other helpers format labels, value
 * previews and source names. defaultTitleFor tries a field label from the current activity before
 * falling back to a title based on the target's kind.
 */
package app.ui

import app.activity.ActivityHolder
import app.capture.model.ActionType
import app.capture.model.ModelInfo

internal object FieldText {

    fun toFriendlyError(msg: String): String {
        val m = msg.trim()

        adminRulePattern.matchEntire(m)?.let {
            val field = it.groups[1]!!.value
            return "$field is needed."
        }
        // Example: "Email is required by Odoo." gives "Odoo needs Email to save this."
        requiredByOdooPattern.matchEntire(m)?.let {
            val field = it.groups[1]!!.value
            return "Odoo needs $field to save this."
        }
        requiredPattern.matchEntire(m)?.let {
            val field = it.groups[1]!!.value
            return "Please fill in $field."
        }
        when (m) {
            "Required" -> return "Please fill this in."
            "Pick a date" -> return "Please pick a date."
            "End is before the start" -> return "The end is before the start. Please check the times."
        }
        // The lazy group stops the field name at the first ": Use the format ", so "Phone: Use the
        // format 555-0100" gives "Phone: please write it like this: 555-0100."
        formatPattern.matchEntire(m)?.let {
            val field = it.groups[1]!!.value
            val fmt = it.groups[2]!!.value
            return "$field: please write it like this: $fmt."
        }
        // This handles messages that start with the phrase and have no field name in front.
        if (m.startsWith("Use the format ")) {
            val tail = m.substringAfter("Use the format ")
            return "Please write it like this: $tail."
        }

        return m
    }

    fun displayTextOrHint(value: String): String {
        // Each newline and the spaces around it become " · ", then runs of two or more whitespace
        // characters shrink to one space. For example, "  a\n  b  " gives "a · b", and
        // whitespace-only input gives the hint.
        val collapsed = value.trim()
            .replace("\\s*\\n\\s*".toRegex(), " · ")
            .replace(Regex("\\s{2,}"), " ")
        return if (collapsed.isEmpty()) "Tap to paste or type" else collapsed
    }

    fun withRequiredMark(label: String, required: Boolean): String {
        return if (required) "$label *" else label
    }

    fun withRequiredHint(label: String, required: Boolean): String {
        return if (required) "$label, required" else label
    }

    fun buildSourceLabel(source: String, who: String): String {
        val appTitle = source.trim()
        val fallback = if (appTitle.isEmpty()) "Manual entry" else appTitle
        val package_ = who.trim()
        // The second part is dropped when it is empty or already appears in the title, ignoring
        // case. So ("Mail", "mail") gives "Mail", and ("", "org.x") gives "Manual entry · org.x".
        if (package_.isEmpty() || fallback.contains(package_, ignoreCase = true)) return fallback
        return "$fallback · $package_"
    }

    fun defaultTitleFor(target: ModelInfo): String {
        val activity = ActivityHolder.instance
        var sourceName: String? = null
        if (activity != null) {
            // the part after '#' is the field key
            val key = target.id.substringAfter('#', "").ifEmpty { null }
            if (key != null) {
                val source = activity.findField(key)
                if (source != null) {
                    sourceName = source.labelFor(activity.accountKeyProvider.invoke() as String?)
                }
            }
        }
        if (sourceName != null) return sourceName
        // Reached when there is no activity, no key, no field, or the label lookup gives null. For
        // example, a label of "Task" gives "New task".
        return when (target.kind) {
            ActionType.CALENDAR -> "New calendar entry"
            ActionType.NOTE -> "Add a note"
            else -> "New ${target.label.lowercase()}"
        }
    }

    private val requiredPattern = Regex("^(.+) is required\\.$")
    private val requiredByOdooPattern = Regex("^(.+) is required by Odoo\\.$")
    private val formatPattern = Regex("^(.+?): Use the format (.+)$")
    private val adminRulePattern = Regex("^(.+) is required \\(administrator rule\\)\\.$")
}
