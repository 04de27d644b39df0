package app.catalog

import app.capture.model.ModelInfo
import app.capture.model.OdooModels
import app.schema.ChatterMode

/**
 * The record types the app knows ([OdooModels]) as a finished save reads them: [fieldsByType]
 * names, per type id, the fields its form cannot fill (read-only there, so only Odoo sets them),
 * and [model] gives a type's model.
 */
class Catalog(private val types: List<ModelInfo>) {
    val fieldsByType: Map<String, List<String>>
        get() = types.associate { type -> type.id to type.fields.filter { it.readOnly }.map { it.label } }

    /** The model of type [typeId]; null when no type has that id. */
    fun model(typeId: String): Model? = types.firstOrNull { it.id == typeId.substringBefore('#') }?.let { Model(it) }

    /** [hasDescription]: the type has a field for the captured text; [detailFields]: the fields beyond its quick ones. */
    class Options(val hasDescription: Boolean, val detailFields: List<String>)

    class Model(private val info: ModelInfo) {
        val options: Options
            get() = Options(
                info.noteField != null,
                if (info.quick.isEmpty()) emptyList() else info.fields.filter { it !in info.quick }.map { it.label },
            )

        fun chatterMode(): ChatterMode = if (info.chatterDisabled) ChatterMode.HEADER_ONLY else ChatterMode.FULL
    }

    companion object {
        /** The types as loaded now. */
        val loaded: Catalog? get() = Catalog(OdooModels.allModels())
    }
}
