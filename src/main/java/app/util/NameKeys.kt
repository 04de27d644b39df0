package app.util

/** The key a person's name is cached under: lowercased letters and digits, single spaces. */
object NameKeys {
    @JvmStatic fun normalize(name: String): String = app.util.normalize(name)
}
