package app.ui

import app.rules.FieldInfo

/**
 * Where the rule editor's field list reads a model's fields from; called off the main thread, a
 * failed read comes back as a failure and the list shows its hint instead.
 */
fun interface ModelFields {
    fun fieldsOf(model: String): Result<Map<String, FieldInfo>>
}
