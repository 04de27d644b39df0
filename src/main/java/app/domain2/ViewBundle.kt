/*
 * Holds a form's arch text, field definitions and arch dialect.
 */
package app.domain2

import app.domain.ArchDialect

class ViewBundle(
    model: String,
    val arch: String,
    val fields: LinkedHashMap<String, FieldDef>,
    val rights: ArchDialect
)
