package app.form

import app.dispatch.OdooHelper2

/** The form defaults ([computeDefaults]) under the name the setup jobs call. */
object FieldDefaults {
    /** [values] typed for [fields], resolved into Odoo write values through [actions]' finder. */
    fun save(values: LinkedHashMap<String, Any?>, fields: ArrayList<FieldSpec>, actions: OdooHelper2): DefaultsResult =
        computeDefaults(values.filterValues { it != null }.mapValues { it.value.toString() }, fields, actions)
}
