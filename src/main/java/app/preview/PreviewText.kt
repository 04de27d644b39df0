package app.preview

/** The preview's text: the collected lines, one a line. */
object PreviewText {
    @JvmStatic fun render(context: PreviewContext): CharSequence = context.lines.joinToString("\n")
}
