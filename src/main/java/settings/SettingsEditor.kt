package settings

/** A settings field that takes a new text value. */
fun interface SettingsEditor {
    fun update(value: String)
}
