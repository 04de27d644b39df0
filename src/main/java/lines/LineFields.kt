package lines

/** The one2many fields of a form that the app leaves to Odoo, and how their names read. */
object LineFields {
    /** Lines that hold no details the user adds (followers, messages, activities). */
    val ignored: Set<String> = setOf("message_follower_ids", "message_ids", "activity_ids", "website_message_ids")

    /** "a", "a and b", "a, b and c". */
    fun describe(names: List<String>): String =
        if (names.size < 2) names.joinToString("") else names.dropLast(1).joinToString(", ") + " and " + names.last()
}
