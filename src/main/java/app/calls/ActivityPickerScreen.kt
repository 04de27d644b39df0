package app.calls

import android.content.Context
import app.ui.Navigator

/** The screen where a record is picked for a new activity. */
class ActivityPickerScreen(val host: Navigator) {
    fun context(): Context = host.context()
}
