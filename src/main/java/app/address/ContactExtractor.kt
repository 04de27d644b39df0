package app.address

/** The contact parts the assist screen reader takes from a text, under its names ([ContactGuesser]). */
object ContactExtractor {
    /** The company named in [text] ([cleaned] is it with wrapped lines joined). */
    @JvmStatic
    fun extractCompany(text: String, cleaned: String): String = ContactGuesser.companyName(text, cleaned)

    /** The line right under [name] in [text], e.g. "Purchase Manager at Acme". */
    @JvmStatic
    fun extractAfterNameLabel(text: String, name: String): String = ContactGuesser.headline(text, name)
}
