/*
 * Bundles many one-shot settings and startup actions behind a single callable whose behaviour is
 * chosen by the Mode passed in. Most branches start an activity, clear stored data or show a toast
 * and then return Unit. The permission check returns a Boolean, and GOOGLE_TASKS_SOURCE returns a
 * new GoogleTasksSource. Many branches wrap their work in runCatching, so their failures are
 * dropped silently.
 */
package app.calls

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import app.activity.AttachPickIntents
import app.activity3.ServiceContainer
import app.dispatch.GoogleTasksSource
import app.dispatch.PrefsHolder
import app.form.AppSettings
import app.form.PrefStore
import app.media.AttachVault
import app.media.SessionStore
import app.settings2.CaptureHub
import app.startup.Startup
import app.tasks2.GoogleTasksHelper
import app.ui.ThumbnailCache
import app.ui.WhatsAppAutoReadPage
import app.util.AppDataCleaner
import com.synoria.capture.calls.CallRoleActivity
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class StartupTask(
    private val context: Context,
    private val mode: Mode,
) : () -> Any {

    /**
     * The page argument is ignored; only the context and mode are kept.
     */
    constructor(owner: WhatsAppAutoReadPage, context: Context, mode: Mode) : this(context, mode)

    override fun invoke(): Any {
        val state = context
        when (mode) {
            // Only checks whether READ_CALL_LOG is granted and returns that Boolean; nothing is
            // requested here.
            Mode.REQUEST_CALL_LOG_PERMISSION -> {
                return state.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
            }
            Mode.OPEN_DEFAULT_PHONE_APP_PICKER -> {
                // The NEW_TASK flag lets this start from a non-activity context.
                state.startActivity(Intent(state, CallRoleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            Mode.CHOOSE_CALL_RECORDING_FILE -> {
                // Check every requirement before opening a file picker.
                AttachVault.init(state)
                // Checks run in order, and only the first failing one shows a toast; the picker
                // opens only when audio is allowed and overlay permission is granted.
                when {
                    !AttachVault.isAudioAllowed() -> Toast.makeText(
                        state,
                        "Turn on \u2018Allow call-recording audio\u2019 first.",
                        Toast.LENGTH_LONG,
                    ).show()
                    !Settings.canDrawOverlays(state) ->
                        Toast.makeText(
                            state,
                            "Recording attachments need \u2018Display over other apps\u2019. Enable it in Android settings, then choose the file again.",
                            Toast.LENGTH_LONG,
                        ).show()
                    else -> try {
                        // If no app handles the pick intent, the catch below shows a toast instead
                        // of letting the exception escape.
                        state.startActivity(AttachPickIntents.createPickIntent(state, "call_recording"))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(state, "This phone has no file picker app.", Toast.LENGTH_LONG).show()
                    }
                }
            }

            Mode.CHANGE_GOOGLE_ACCOUNT -> {
                GoogleTasksHelper.openConsent(state)
            }

            // Failures to open accessibility settings are swallowed, leaving the screen unchanged.
            Mode.OPEN_ACCESSIBILITY_SETTINGS -> runCatching {
                state.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }

            // The package: URI targets this app's own details page.
            Mode.OPEN_APP_INFO -> runCatching {
                state.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${state.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }

            Mode.CLEAR_IMAGE_THUMBNAILS -> {
                ThumbnailCache.instance.clear(state)
                // Also drop the in-memory copies.
                runCatching {
                    SuggestedPaginator.activeScroll = null
                    SuggestedPaginator.maxAttempts.clear()
                }
                // This clear runs even when the paginator reset above fails.
                ImageMemoryCache.entries.clear()
            }

            Mode.BROWSE_BACK -> runCatching {
                // Reuses the shared holder or creates it once: the second null check inside the
                // lock keeps two threads from each building one.
                val holder = AppSettings.holder ?: synchronized(AppSettings.instance) {
                    AppSettings.holder
                        ?: PrefsHolder(PrefStore(state, "wpf_nav"), PrefsMapper(4), AppSettings.instance)
                            .also { AppSettings.holder = it }
                }
                // Only the recents and favourites keys are removed; other keys in the store
                // remain.
                val prefs = holder.store as PrefStore
                prefs.removeKey("nav_recents")
                prefs.removeKey("nav_favs")
            }

            Mode.FORGET_GOOGLE_TOKEN -> {
                // Clear all Google prefs but keep the saved account email.
                runCatching {
                    val prefs = state.getApplicationContext().getSharedPreferences("wpg_google", android.content.Context.MODE_PRIVATE)
                    // The read and rewrite happen under GoogleTasksHelper.LOCK, so code holding
                    // that lock does not interleave with them.
                    synchronized(GoogleTasksHelper.LOCK) {
                        // A missing email becomes an empty string, which is then written back.
                        val email = prefs.getString("account_email", "") ?: ""
                        prefs.edit().clear().putString("account_email", email).apply()
                    }
                }
            }

            Mode.RESET_ALL_SETTINGS -> {
                // Any failure in the full clear is ignored.
                runCatching { AppDataCleaner.clearAll(state) }
            }

            Mode.FORGET_LAST_COUNTRY -> {
                runCatching {
                    val editor = state
                        .getApplicationContext()
                        .getSharedPreferences("wpd_smart", android.content.Context.MODE_PRIVATE)
                        .edit()
                    // Only the country key is dropped; apply writes asynchronously.
                    editor.remove("country")
                    editor.apply()
                }
            }

            Mode.WIPE_ALL_SHARED -> {
                // Initialize the shared storage before touching its files or keys.
                runCatching {
                    AttachVault.init(state)
                    (AttachVault.sessionStoreLazy.value as SessionStore).deleteAll()
                    // A failure in any earlier step skips the rest, including restoring share_mode
                    // to ASK.
                    AttachVault.store.reset()
                    AttachVault.prefs.putString("share_mode", "ASK")
                }
            }

            // Any failure while signing out is dropped by runCatching.
            Mode.SIGN_OUT_SESSION -> runCatching { ServiceContainer.lock.signOut(state) }

            Mode.CLOSE_QUICK_ACTION_PANEL -> runCatching {
                // Releasing the overlay manager needs only the context; failures are ignored.
                CallOverlayManager.release(state)
            }

            Mode.START_FOREGROUND_SERVICE -> {
                // Only one run is scheduled at a time.
                val s = CaptureHub
                // compareAndSet lets only the first caller schedule; the flag stays set after a
                // successful schedule, so later calls do nothing.
                if (s.initialized.compareAndSet(
                        false,
                        true,
                    )
                ) {
                    // The preparer runs 1.5 s after scheduling on the shared executor.
                    runCatching {
                        (s.lazyStore.value as ScheduledExecutorService).schedule(
                            Runnable { s.createPreparer(state) },
                            1500L,
                            TimeUnit.MILLISECONDS,
                        )
                    }.onFailure {
                        // Could not schedule: allow a later call to retry.
                        s.initialized.set(false)
                    }
                }
            }

            Mode.GOOGLE_TASKS_SOURCE -> {
                // Returns a fresh source on each call, built from the resolved account email and a
                // PrefStore opened with 1.
                return GoogleTasksSource(GoogleTasksHelper.resolveAccountEmail(state), PrefStore(state, 1))
            }
        }
        // Branches that do not return early end here and yield Unit.
        return Unit
    }

    companion object {
        /** The app-wide stores a screen opened on its own reads (IntegrationsPage): [Startup.init]. */
        fun init(ctx: Context) = Startup.init(ctx)
    }

    enum class Mode {
        REQUEST_CALL_LOG_PERMISSION,
        OPEN_DEFAULT_PHONE_APP_PICKER,
        CHOOSE_CALL_RECORDING_FILE,
        CHANGE_GOOGLE_ACCOUNT,
        OPEN_ACCESSIBILITY_SETTINGS,
        OPEN_APP_INFO,
        CLEAR_IMAGE_THUMBNAILS,
        BROWSE_BACK,
        FORGET_GOOGLE_TOKEN,
        RESET_ALL_SETTINGS,
        FORGET_LAST_COUNTRY,
        WIPE_ALL_SHARED,
        SIGN_OUT_SESSION,
        CLOSE_QUICK_ACTION_PANEL,
        START_FOREGROUND_SERVICE,
        GOOGLE_TASKS_SOURCE,
    }
}
