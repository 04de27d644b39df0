package app.domain2

/**
 * The fields an Odoo error message [message] names, each with the message to show on it: a field
 * counts when its label ([labelOf], else its name) or its name stands in the message as whole
 * words. [views] holds the form's rendered fields by name. Empty for a null or blank message.
 */
fun parseFieldErrors(message: String?, views: Map<String, *>, labelOf: (String) -> String?): LinkedHashMap<String, String> {
    val errors = LinkedHashMap<String, String>()
    val text = message?.trim().orEmpty()
    if (text.isEmpty()) return errors
    for (name in views.keys) {
        val label = labelOf(name)?.takeIf { it.isNotBlank() } ?: name
        if (mentions(text, label) || mentions(text, name)) errors[name] = text
    }
    return errors
}

private fun mentions(text: String, word: String): Boolean =
    Regex("(?<![\\w])" + Regex.escape(word.trim()) + "(?![\\w])", RegexOption.IGNORE_CASE).containsMatchIn(text)
