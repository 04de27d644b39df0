package app.activity

/** The character shown before an activity type: from its Odoo category, else its Font Awesome icon. */
object IconEmoji {
    @JvmStatic
    fun iconFor(icon: String?, category: String?): String = when {
        category == "meeting" || icon == "fa-users" || icon == "fa-calendar" -> "\uD83D\uDCC5"
        category == "phonecall" || icon == "fa-phone" -> "\uD83D\uDCDE"
        category == "upload_file" || icon == "fa-upload" -> "\uD83D\uDCCE"
        icon == "fa-envelope" -> "\u2709"
        else -> "\u2022"
    }
}
