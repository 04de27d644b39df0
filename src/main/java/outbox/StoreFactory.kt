/*
 * Builds the value for a numbered kind when invoked, so one class can back many lazy properties.
 * Several kinds read other lazies or services, which forces those to be built first: kind 3 forces
 * the settings store, and kind 5 forces the send runner and therefore the queue. Some kinds return
 * a fresh date, zone or Boolean on each call, and some only trigger side effects and return Unit.
 * Any kind not listed builds keyword patterns for feature categories.
 */
package outbox

import android.os.Handler
import android.os.Looper
import app.activity2.ActivityFeed
import app.dispatch.AppServices
import app.activity2.DailyStats
import app.activity2.DayCounter
import app.activity2.DayKeyStore
import app.activity2.NotifySettings
import app.activity2.RecentsPrefs
import app.activity2.TodayStore
import app.api.OdooApiClient
import app.callbacks.ResultCallback
import app.capture.model.SessionManager
import app.companies.ActionDispatcher
import app.handlers.HandlerHolder
import app.velmelor.ActivityRepository
import app.velmelor.VelmeLor
import app.velmelor.PrefsHolder
import app.odoo.sync.ScanTrigger
import app.overlay.DelayedTask
import app.rules.ConnectionStore
import app.rules.ConnectionStore as LearnedStore
import app.rules.TemplateRepository
import app.tasks.ResultHandler
import app.ui.ServiceFactory
import app.ui.UiAction
import app.ui3.FeatureCatalog
import com.synoria.capture.assist.AssistSetup
import com.synoria.capture.assist.WaAutoReadService
import overlay.AssistOverlay
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.regex.Pattern

class StoreFactory(val kind: Int) : () -> Any? {
    /**
     * Each call builds a new object, and the result is shared only when a lazy wraps it.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> VelmeLor(
                AppContainer.queuePlans,
                File(AppContainer.storageDir, "queue_plans")
            )

            1 -> ActivityRepository(File(AppContainer.storageDir, "myday"))
            2 -> SharedPreferencesStore(AppContainer.appContext, "wpe_settings")
            // This reads kind 2's lazy, so the settings store is built first, and it must be a
            // PrefStore.
            3 -> PrefsHolder(AppContainer.settingsLazy.value as PrefStore)
            4 -> SendRunner(
                AppContainer.outboxQueue,
                ServiceFactory(27),
                LambdaDispatcher(4)
            )

            5 -> {
                // A failure to register the listener is ignored, so the result handler is still
                // built.
                runCatching {
                    SessionManager.fallbackInstance.addListener { LambdaDispatcher(2)(it) }
                }
                ResultHandler(
                    AppContainer.outboxQueue,
                    AppContainer.sendRunnerLazy.value as SendRunner,
                    OdooApiClient(AppContainer.appContext, 1),
                    LambdaDispatcher(3),
                    ResultCallback(7),
                    UiAction(2),
                    ServiceFactory(24),
                    ServiceFactory(25)
                )
            }

            6 -> HandlerHolder.create()
            7 -> SessionManager.fallbackInstance.state
            8 -> Handler(Looper.getMainLooper())
            // Kinds 9 and 10 give the current date in the system zone at the moment of the call.
            9 -> LocalDate.now()
            10 -> LocalDate.now()
            11 -> {
                val service = AssistOverlay.service
                // True only when an overlay service exists and it is either the default assistant
                // or the auto-read service has an instance.
                service != null && (AssistSetup.status(service).isDefaultAssistant ||
                    WaAutoReadService.instance != null)
            }

            12 -> {
                // Kinds 12 and 15 both request a refresh scan and return Unit.
                AssistOverlay.requestScan(ScanTrigger.REFRESH)
                Unit
            }

            13 -> {
                // The task runs on the overlay's handler, not on the calling thread.
                AssistOverlay.handler.post(DelayedTask(3))
                Unit
            }

            14 -> {
                val service = AssistOverlay.service
                // False when no overlay service exists; otherwise, whether the overlay is showing.
                service != null && AssistOverlay.isShowing(service)
            }

            15 -> {
                AssistOverlay.requestScan(ScanTrigger.REFRESH)
                Unit
            }

            16 -> SharedPreferencesStore(AppServices.app, "lazy_prefs")
            17 -> ConnectionStore(File(AppServices.lazyDir(), "last.json"))
            18 -> ActivityFeed(
                AppServices.snapshotStore(),
                AppServices.dayKeyStoreLazy.value as DayKeyStore,
                ActionDispatcher(23)
            )

            19 -> RecentsPrefs(AppServices.prefStore())
            20 -> NotifySettings(AppServices.prefStore())
            21 -> DayCounter(AppServices.prefStore())
            22 -> DayKeyStore(AppServices.prefStore())
            23 -> LearnedStore(File(AppServices.lazyDir(), "learned.json"))
            24 -> TemplateRepository(File(AppServices.lazyDir(), "templates.json"))
            25 -> DailyStats(File(AppServices.lazyDir(), "stats.json"))
            26 -> TodayStore(File(AppServices.lazyDir(), "today.json"))
            27 -> ZoneId.systemDefault()
            28 -> ZoneId.systemDefault()
            else -> {
                // Reached by every kind not listed above, including negative ones; the result maps
                // each category to its list of label patterns.
                val categories = FeatureCatalog.categories
                // A label ending in "*" matches as a prefix; other labels must match a whole word.
                val patterns =
                    categories.associateWith { tile ->
                        tile.keywords.map { label ->
                            if (label.endsWith("*")) {
                                // The lookbehind excludes only lowercase ASCII letters and digits,
                                // so "pay*" finds "pay" in "payment" but not in "repay", and a
                                // capital letter before it still counts as a boundary.
                                Regex("(?<![a-z0-9])" + Pattern.quote(label.dropLast(1)))
                            } else {
                                // Pattern.quote makes every character in the label literal; "pay"
                                // matches in "pay now" but not in "payment" or "repay".
                                Regex("(?<![a-z0-9])" + Pattern.quote(label) + "(?![a-z0-9])")
                            }
                        }
                    }

                patterns
            }
        }
    }
}
