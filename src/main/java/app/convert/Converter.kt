package app.convert

import app.domain2.FieldDef
import app.rules.FieldInfo

/** Turns the form client's field definitions into the rule editor's field descriptions. */
object Converter {
    @JvmStatic
    fun convert(def: FieldDef): FieldInfo =
        FieldInfo(def.name, def.label, def.type, def.comodel, def.selection, def.readonly, def.stored)
}
