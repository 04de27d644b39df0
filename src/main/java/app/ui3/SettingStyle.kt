package app.ui3

/** How a settings row reads: a plain setting, or an action that does something when tapped. */
enum class SettingStyle { PLAIN, ACTION }
