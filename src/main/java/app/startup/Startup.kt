package app.startup

import android.content.Context
import app.dispatch.AppServices
import app.form.AppSettings
import app.util.AiSettings

/**
 * The app-wide stores a component started on its own (call monitoring) reads, set up once on the
 * application context: the same steps App.onCreate takes, each skipped when already done.
 */
object Startup {

    @JvmStatic
    fun init(ctx: Context) {
        val app = ctx.applicationContext
        if (!AiSettings.initialized) {
            AiSettings.sp = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            AiSettings.initialized = true
        }
        AppSettings.init(app)
        AppServices.init(app)
    }
}
