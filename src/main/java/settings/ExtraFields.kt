package settings

import app.capture.model.FieldSpec

/** The fields a form asks for besides its main ones. */
object ExtraFields {
    /** Of a type's [fields], those the form must ask for: the required ones. */
    fun resolve(fields: List<FieldSpec>): List<FieldSpec> = fields.filter { it.required }
}
