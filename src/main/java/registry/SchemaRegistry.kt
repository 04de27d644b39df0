package registry

/** The form schemas read from Odoo this session, when any are. */
object SchemaRegistry {
    var cache: SchemaCache? = null

    /** Each type's Odoo defaults, and the summary of the lines its form has. */
    class SchemaCache {
        class DefaultValue(val value: Any?)

        val typeDefaults = HashMap<String, Map<String, DefaultValue>>()
        val lineSummaries = HashMap<String, List<String>>()

        fun defaults(typeId: String): Map<String, DefaultValue>? = typeDefaults[typeId]
    }
}
