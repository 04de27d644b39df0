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
}
