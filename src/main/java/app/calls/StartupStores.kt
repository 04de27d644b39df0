package app.calls

import app.dispatch.PrefsHolder
import app.form.AppSettings
import app.media.AttachVault
import app.settings2.ServiceFactory

@Volatile
private var navigationPrefs: PrefsHolder? = null

/** The navigation prefs, built once on first use (StartupTask BROWSE_BACK). */
internal var AppSettings.holder: PrefsHolder?
    get() = navigationPrefs
    set(value) { navigationPrefs = value }

private val attachSessionStore = lazy(ServiceFactory(18))

/** The attachment session store under filesDir/wpe/attach, built on first use. */
val AttachVault.sessionStoreLazy: Lazy<Any?> get() = attachSessionStore
