package app.ui

import app.form.SettingsData
import app.options.OptionValue

class SettingsMapper(
    private val holder: OptionHolder,
    private val index: Int
) : Function1<Any, Any> {
    /**
     * Index 0 puts the holder's option into SettingsData; other indexes check the input is an
     * OptionValue and return the holder's value.
     */
    override fun invoke(value: Any): Any =
        when (index) {
            0 -> (value as SettingsData).copy(option = holder.value as OptionValue)
            else -> {
                value as OptionValue
                holder.value as OptionValue
            }
        }
}
