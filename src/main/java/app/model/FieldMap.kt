package app.model

/** The fields of [model] under the app's names: [field] gives the server's name for one, null when it has none. */
class FieldMap(val model: String, private val names: Map<String, String>) {
    fun field(name: String): String? = names[name]
}
