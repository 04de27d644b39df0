package app.action

import android.view.View
import app.dispatch.AppServices
import app.ui.Navigator
import app.ui.TabScreen
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ToneLayout
import app.util.DesignSettings
import app.util.RelativeTimeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** The home screen's Today panel and the loads of each account's Today data from Odoo. */
object TodaySection {

    /**
     * Accounts whose last load failed: their screens offer "Try again" (which removes the account
     * here) instead of starting another load.
     */
    @JvmField
    val pendingHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Reads [connKey]'s Today data off the main thread (the cache, unless stale or [force]), then runs [onDone]. */
    @JvmStatic
    fun refresh(navigator: Navigator, connKey: String, onDone: () -> Any?, force: Boolean) {
        if (connKey.isEmpty()) return
        navigator.scope.launch {
            val result = withContext(Dispatchers.IO) { AppServices.dayCounterStore.fetchFeed(connKey, force) }
            if (result.data == null || result.error != null) pendingHosts.add(connKey) else pendingHosts.remove(connKey)
            onDone()
        }
    }

    /**
     * The day's summary line, opening My day when tapped; null (the home screen's summary card
     * instead) while no Today data is stored for the account. Missing or older than 15 minutes, the
     * data is read again and [onChanged] redraws the home screen.
     */
    @JvmStatic
    fun build(host: Navigator, onChanged: () -> Unit): View? {
        val key = AppServices.accountKey()
        if (key.isEmpty()) return null
        val data = AppServices.dayCounterStore.loadCached(key)
        if (key !in pendingHosts && (data == null || System.currentTimeMillis() - data.asOf > 900_000L)) {
            refresh(host, key, onChanged, false)
        }
        if (data == null) return null
        val ctx = host.context
        val panel = ToneLayout(ctx, paddingDp = 12)
        panel.addView(TextStyles.createStyledText(ctx, RelativeTimeText.summarizeActivity(data),
            TextStyle2.Headline, DesignSettings.getThemeColorsFor(ctx).textPrimary))
        panel.setOnClickListener { host.navigateTo(TabScreen(1)) }
        return panel
    }
}
