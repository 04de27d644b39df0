package app.util

import app.form.RecordTypes
import app.form.SettingsData

/**
 * Utility object for field name operations.
 */
public object FieldNames {
    fun fieldNamesWithoutAttach(settings: SettingsData): ArrayList<String> {
        // Custom model ids are removed first, then "attach" is always left out.
        val all = RecordTypes.ALL.minus(settings.customModels.map { it.id })

        return ArrayList<String>().apply {
            all.forEach { fieldName ->
                if (fieldName != "attach") {
                    add(fieldName)
                }
            }
        }
    }

    /** [names] as a sentence's list: "a", "a and b", "a, b and c". */
    fun join(names: List<String>): String =
        if (names.size < 2) names.joinToString("") else names.dropLast(1).joinToString(", ") + " and " + names.last()
}
