package notes

/** A saved piece of text that a tap puts into a text field ([text]). */
class Snippet(val text: String)
