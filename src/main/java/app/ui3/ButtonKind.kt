package app.ui3

enum class ButtonKind {
    Primary, Secondary, Ghost, Destructive;

    companion object {
        /** A text button is the ghost kind: no fill, link colour. */
        @JvmField val Text: ButtonKind = Ghost
    }
}
