package app.activity3

import app.util.AiSettings

/** The meeting form's stored settings ([settings].prefs: the phone calendar kept and the phone-copy default). */
class ConnectionState {
    val settings: AiSettings.Companion get() = AiSettings
}
