package app.form

import java.time.LocalDate

/**
 * A record form being edited: its [data] (field specs, groups and values), each group's label and
 * the fields changed since it was loaded ([dirty]).
 */
class FormSession(val data: FormData, private val groupLabels: Map<String, String>) {
    val dirty = LinkedHashSet<String>()

    /** The group's label; the group's name when it has none. */
    fun labelOf(group: String): String = groupLabels[group] ?: group

    fun markDirty(key: String) {
        dirty.add(key)
    }

    companion object {
        /** [value] as a field of [spec] holds it; null when it cannot be converted. */
        @JvmStatic
        fun convert(spec: FieldSpec, value: Any?): Any? = when (spec.type) {
            FieldType.NUMBER -> value?.toString()?.toDoubleOrNull()
            FieldType.CHECK -> value == true || value?.toString() == "true"
            FieldType.SELECT -> value?.toString()?.takeIf { key -> spec.options.any { it.first == key } }
            FieldType.DATE -> value?.toString()?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            else -> value
        }
    }
}

/** A form's fields: [specs] by key, [groups] by name with their fields, and the values set. */
class FormData(val specs: Map<String, FieldSpec>, val groups: Map<String, List<FormGroupField>>) {
    private val values = HashMap<String, Any?>()

    fun put(value: Any?, key: String) {
        values[key] = value
    }

    fun valueOf(key: String): Any? = values[key]
}

/** A field of a form group: its [key] and whether it is [hidden]. */
class FormGroupField(val key: String, val hidden: Boolean)
