package app.fields

import app.domain2.FieldDef

/** One field of a model's form, as the field pickers list it. */
typealias FieldEntry = FieldDef

/** A read-only field takes no default and is left out of the pickers. */
val FieldEntry.hidden: Boolean get() = readonly

/** The field lists the shortcut editors show for a model's fields (name to [FieldDef]). */
object FieldMapSource {

    /** The fields a default can be set on, by label (ActionMapper kinds 20 and 21). */
    fun entries(fields: Map<String, Any?>): List<FieldEntry> =
        fields.values.filterIsInstance<FieldEntry>().filter { !it.hidden }.sortedBy { it.label.lowercase() }

    fun fieldsOf(fields: Map<String, Any?>): List<FieldEntry> = entries(fields)

    /** The names of the required ones among [entries]. */
    fun requiredNames(fields: Map<String, Any?>): List<String> = entries(fields).filter { it.required }.map { it.name }
}
