package app.util

import app.form.DefaultFieldNames
import app.form.SettingsData

/**
 * Utility object for field name operations.
 */
public object FieldNames {
    fun fieldNamesWithoutAttach(settings: SettingsData): ArrayList<String> {
        // Custom model ids are removed first, then "attach" is always left out.
        val all = DefaultFieldNames.names.minus(settings.customModels.map { it.modelId })

        return ArrayList<String>().apply {
            all.forEach { fieldName ->
                if (fieldName != "attach") {
                    add(fieldName)
                }
            }
        }
    }
}
