package app.support

import android.content.Context

/** What the app reads about the phone it runs on, through [context]. */
class DeviceInfo(val context: Context)
