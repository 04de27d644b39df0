package helpers

import app.form.FieldSpec
import app.util.ModelMetadata
import schema.SchemaCache

/** The fields of a model in a schema. */
object FieldLookup {
    fun fieldsOf(model: String, schema: SchemaCache): List<FieldSpec> = ModelMetadata.fieldsFor(model, schema.settings)
}
