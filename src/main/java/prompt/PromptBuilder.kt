package prompt

/** Builds the extraction prompt from the strings the caller holds, one to a line. */
object PromptBuilder {
    fun forAssist(
        text: String,
        header: String,
        appLabel: String,
        packageName: String,
        sourceUrl: String,
        chat: Boolean,
    ): String = listOf(header, appLabel, packageName, sourceUrl, text).joinToString("\n")

    fun forText(kind: Int, text: String, captureText: String, hint: String): String =
        listOf(text, captureText, hint).joinToString("\n")
}
