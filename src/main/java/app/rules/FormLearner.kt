package app.rules

import app.capture.model.IdNameRecord
import app.dispatch.OdooHelper2

object FormLearner {
    // Sources whose values a learned value does not replace.
    val sourceKinds = setOf("user", "extracted", "rule", "suggested")

    /** Write a learned value into the record (list-ness decided by the field definition). */
    fun applyLearned(form: BusinessProfile, l: Learned) {
        val name = l.field
        if (!form.hasFlag(name)) return
        val def = CrmFields.fieldsForType(l.typeId).find { it.fieldName == name }
        // && binds first, so it is multi-valued if the definition says so or the current value is
        // already a list.
        val multi = def != null && def.multiValued || form.getObject(name) is List<*>
        // Pairs ids with names by index, so names needs at least as many entries as ids.
        val ids = l.value.ids.indices.map { IdNameRecord(l.value.ids[it], l.value.names[it]) }
        // Empty ids on a single-valued field writes null.
        form.putObject(if (multi) ids else ids.firstOrNull(), name)
        form.putString(name, "learned")
    }

    /** Split learned values that differ from the form into [auto] and [manual] ones. */
    fun splitLearned(learned: List<Learned>, form: BusinessProfile): OdooHelper2 {
        val auto = mutableListOf<Learned>()
        val manual = mutableListOf<Learned>()
        for (l in learned) {
            if (l.field.startsWith("@")) continue
            if (!form.hasFlag(l.field)) continue
            val src = form.getValue(l.field)
            if (src in sourceKinds) continue
            val cur = form.getObject(l.field)
            // Lists compare as id sets, ignoring order and duplicates; unknown types never match.
            val same = when (cur) {
                is IdNameRecord -> l.value.ids == listOf(cur.recordId)
                is List<*> -> cur.filterIsInstance<IdNameRecord>().map { it.recordId }.toSet() == l.value.ids.toSet()
                is Number -> l.value.ids == listOf(cur.toInt())
                else -> false
            }
            if (same) continue
            // Field already present: confident values go to auto, the rest to manual.
            when {
                form.containsKey(l.field) && l.conf == Confidence.AUTO -> auto.add(l)
                form.containsKey(l.field) -> manual.add(l)
                // Absent fields with any other source are dropped.
                src == null || src == "default" || src == "learned" -> manual.add(l)
            }
        }
        return OdooHelper2(auto, manual)
    }
}
