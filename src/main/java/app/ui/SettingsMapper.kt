package app.ui

import app.form.SettingsData
import app.menu.LauncherConfig

class SettingsMapper(
    private val holder: Pair<*, *>,
    private val index: Int
) : Function1<Any?, Any> {
    /**
     * Index 0 puts the holder's launcher settings into SettingsData; other indexes check the input
     * is a LauncherConfig and return the holder's.
     */
    override fun invoke(value: Any?): Any =
        when (index) {
            0 -> (value as SettingsData).copy(apps = holder.first as LauncherConfig)
            else -> {
                value as LauncherConfig
                holder.first as LauncherConfig
            }
        }
}
