/*
 * Runs every screen of the app inside one activity by keeping a stack of Page objects and showing
 * only the top one. The launching intent picks the first page in screenFromIntent. navigateTo
 * pushes a page and back pops one, and both rebuild the root view through renderTop. onCreate must
 * create root before the first navigateTo. When the activity is a RecordSheetActivity, the same
 * stack is drawn as a rounded bottom panel over a translucent scrim instead of a full themed
 * window. onPause and onResume keep the shared BubbleController.isForeground flag in step with
 * this activity and refresh its edge tab.
 */
package com.synoria.capture.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.Toast
import app.address.LeadExtractor
import app.bubble.BubbleController
import app.bubble.DispatchRunnable as BubbleRefreshTask
import app.calls.OverlayAction
import app.calls.SimSupport
import app.calls.ValueSupplier
import app.calls.WindowInsetsHelper
import app.capture.model.ActionType
import app.capture.model.OdooModels
import app.capture.model.SessionManager
import app.form.AppSettings
import app.lifecycle.ResumeHook
import app.menu.FilterMode
import app.overlay.OverlayServiceHelper
import app.settings2.CaptureHub
import app.text2.StringUtils
import app.text2.StringUtils2
import app.ui.AppsPage
import app.ui.DraftsPage
import app.ui.EditRecordScreen
import app.ui.HelpScreen
import app.ui.HomeScreen
import app.ui.Navigator
import app.ui.Page
import app.ui.RecentRecordsTab
import app.ui.SearchPage
import app.ui.SettingsGroupPage
import app.ui.SettingsPage
import app.ui.WindowInsetsPadder
import app.ui3.ThemedViews
import app.util.ActionDispatcher
import app.util.AiSettings
import app.util.DesignSettings
import app.util.ExceptionUtils
import app.util.UrlHandler
import com.synoria.capture.R
import com.synoria.capture.service.OverlayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Host for every screen: a back stack of pages; back pops one level, the last one leaves. */
open class NavHostActivity : Activity(), Navigator {

    /**
     * The last element is the visible page. back never removes the final entry (it finishes
     * instead), so renderTop can call last() without the stack being empty.
     */
    val screenStack = ArrayList<Page>()
    lateinit var root: FrameLayout
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others; onDestroy
     * cancels the whole scope.
     */
    @JvmField val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    final override fun getScope(): CoroutineScope = scope

    // Picks the first screen from the launching intent; home when nothing matches.
    open fun screenFromIntent(intent: Intent): Page = run {
        // Takes EXTRA_PROCESS_TEXT first, then the "text" extra, then an empty string, so q is
        // never null.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            ?: intent.getStringExtra("text") ?: ""
        // q is trimmed and capped with a limit of 300; every branch below except the form draft
        // uses it.
        val q = StringUtils.truncate(300, StringUtils.trim(text.toString()).toString())
        // The process-text action wins over any "screen" extra and starts the search straight
        // away.
        if (intent.action == Intent.ACTION_PROCESS_TEXT) {
            return@run SearchPage(q, "", autoSearch = true)
        }
        // The form draft reads "text" again with a 20000 limit rather than using the 300-capped q,
        // so long shared text reaches the draft whole.
        if (intent.getStringExtra("screen") == "form") {
            val t = StringUtils.truncate(
                20000, intent.getStringExtra("text") ?: ""
            )
            // Prefill the first suggested model that has a usable create action.
            val cand = LeadExtractor.extract(t, "", intent.getStringExtra("source") ?: "Shared", "")
                .suggested.firstOrNull { c -> OdooModels.allModels().any { it.id == c && it.kind == ActionType.CREATE && !it.active && it.description != null } }
            // A candidate counts only if some model with that id has kind CREATE, is not active
            // and has a description; when none qualifies the draft falls back to "lead".
            return@run DraftsPage(
                presetModel = cand ?: "lead",
                sourceText = t,
                sourceNote = intent.getStringExtra("source") ?: "Shared",
            )
        }
        // A missing edit_id reads as 0 and skips this branch. A blank edit_model also falls
        // through to the when, where "edit" matches no case and ends on HomeScreen.
        if (intent.getStringExtra("screen") == "edit" && intent.getIntExtra("edit_id", 0) > 0) {
            // Open the editor for the given record.
            val editModel = intent.getStringExtra("edit_model")
            if (editModel != null && !StringUtils.isBlank(editModel)) {
                return@run EditRecordScreen(intent.getIntExtra("edit_id", 0),
                    intent.getIntExtra("edit_company", 0),
                    editModel,
                    intent.getStringExtra("edit_title") ?: "")
            }
        }
        // An unknown or missing "screen" gives HomeScreen. "records" auto-searches only when q is
        // non-empty, and "settings_group" defaults to "account" and passes true when q starts with
        // ":more".
        when (intent.getStringExtra("screen")) {
            "settings" -> SettingsPage(q)
            "records" -> SearchPage(q, "", FilterMode.RECORDS, q.isNotEmpty())
            "settings_group" -> SettingsGroupPage(
                StringUtils.normalizeGroup(q, ':', q).ifEmpty { "account" },
                StringUtils2.startsWith(q, ":more", false),
            )
            "recents" -> RecentRecordsTab()
            "apps" -> AppsPage()
            "help" -> HelpScreen(q)
            "palette" -> SearchPage(q)
            else -> HomeScreen()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The sheet subclass keeps its own theme.
        val isSheet = this is RecordSheetActivity
        if (!isSheet) {
            setTheme(R.style.Theme_OQC)
        }
        // The theme is set before super.onCreate so that it is in place before any view is
        // created.
        super.onCreate(savedInstanceState)
        // The static flag makes this run once per process, with the application context so no
        // activity is held.
        if (!AiSettings.initialized) {
            val sharedPreferences = applicationContext.getSharedPreferences("settings", MODE_PRIVATE)
            AiSettings.sp = sharedPreferences
            AiSettings.initialized = true
        }
        AppSettings.init(this)
        // root has to exist before navigateTo below, because renderTop writes into it.
        root = FrameLayout(this)
        setContentView(root)

        // Full pages: themed system bars and window background. Sheet: translucent scrim.
        if (!isSheet) {
            window.apply {
                val colors = DesignSettings.getThemeColorsFor(this@NavHostActivity)
                statusBarColor = colors.background
                navigationBarColor = colors.surface
                setBackgroundDrawable(ColorDrawable(colors.surface))

                // Dark status- and navigation-bar icons on light themes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Failures while setting bar appearance are logged and swallowed so the
                    // activity still opens.
                    try {
                        val controller = decorView.windowInsetsController
                        if (controller != null) {
                            // On dark themes the mask stays 0; on light themes both light-bar
                            // flags are set so the icons turn dark.
                            var mask = 0
                            if (!colors.isDark) mask = mask or
                                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                            WindowInsetsHelper.applySystemBarsAppearance(controller, mask)
                        }
                    } catch (e: Throwable) {
                        ExceptionUtils.log(e)
                    }
                }
            }
        } else {
            root.setBackgroundColor(0x66000000)
        }

        root.setOnApplyWindowInsetsListener(WindowInsetsPadder(0))

        // A null bundle means a fresh launch, so the intent decides the page and any shortcut
        // runs.
        if (savedInstanceState == null) {
            navigateTo(screenFromIntent(intent))
            handleShortcut(intent)
        } else {
            // Recreated: rebuild the base page, then push any screens queued for re-attach.
            navigateTo(if (isSheet) screenFromIntent(intent) else HomeScreen())
            // The shared list is cleared before it is used, so queued screens are pushed only
            // once. A factory that throws, or returns something other than a Page (failed cast),
            // is logged and skipped.
            val deferred = pendingScreens
            pendingScreens = null
            deferred?.forEach { factory ->
                try {
                    navigateTo(factory() as Page)
                } catch (e: Throwable) {
                    ExceptionUtils.log(e)
                }
            }
        }
    }

    /**
     * Runs a launcher shortcut named in the intent and closes the activity when the action
     * succeeds.
     */
    fun handleShortcut(intent: Intent) {
        val id = intent.getStringExtra("shortcut_id") ?: return
        // The extra is removed so a later onNewIntent or a re-delivery of the same intent does not
        // fire the shortcut again.
        intent.removeExtra("shortcut_id") // consume once
        CaptureHub.init(this)
        val result = CaptureHub.getSession().findShortcut(id)
        // A missing or unavailable shortcut shows its reason, or a default text, as a toast
        // through setTitle, and the activity stays open.
        val ok = if (result != null && result.available) ActionDispatcher.handleAction(this, result)
            else { setTitle(result?.reason ?: "This shortcut no longer exists."); false }
        if (ok) finish()
    }

    final override fun navigateTo(screen: Page) {
        // Only the page being covered gets onHide; the new page gets onShow at the end of
        // renderTop.
        screenStack.lastOrNull()?.onHide() // the covered page pauses
        screenStack.add(screen)
        renderTop()
    }

    final override fun back() {
        if (screenStack.size <= 1) {
            finish()
        } else {
            // The popped page gets onHide, and the one below it is rebuilt and gets onShow again.
            screenStack.removeAt(screenStack.lastIndex).onHide()
            renderTop()
        }
    }

    /**
     * Views are not cached. Every push, pop or rebuild calls build on the top page and replaces
     * all of root's children.
     */
    fun renderTop() {
        val page = screenStack.last()
        System.nanoTime()
        root.removeAllViews()
        val view = page.build(this)
        if (this is RecordSheetActivity) {
            // Bottom sheet: rounded panel below a fixed top gap, over the scrim.
            val colors = DesignSettings.getThemeColorsFor(this)
            // A 72 dp gap stays above the panel so the scrim is visible and the panel reads as a
            // sheet.
            val minGap = DesignSettings.dpToPixels(this, 72)
            view.background = ThemedViews.createDefaultRoundedDrawable(this, colors.background, 26, 0, 24)
            view.setPadding(0, 0, 0, DesignSettings.dpToPixels(this, 48))
            root.setBackgroundColor(0x66000000)
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.topMargin = minGap
            root.addView(view, lp)
            // First page slides up from below; with reduced motion it only fades in.
            val reduced = DesignSettings.isReduceMotion(this)
            // k is 0 under reduced motion, so the start offset is 0 and only alpha animates, over
            // 220 ms instead of 460 ms. For example, at density 2.0 the normal start is 240 px
            // below.
            val k = if (reduced) 0f else 1f
            // Only the sheet's first page animates; pages pushed later appear without motion.
            if (screenStack.size == 1) {
                view.alpha = 0f; view.translationY = resources.displayMetrics.density * 120f * k
                view.animate().alpha(1f).translationY(0f)
                    .setDuration(if (k == 0f) 220L else 460L)
                    .setInterpolator(PathInterpolator(0.32f, 0.72f, 0f, 1f)).start()
            }
        } else {
            if (this is RecordSheetActivity) root.setBackgroundColor(DesignSettings.getThemeColorsFor(this).surface)
            root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        page.onShow()
    }

    /**
     * Titles are shown as short toasts; handleShortcut and openUrl report their errors this way.
     */
    final override fun setTitle(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    final override fun getContext(): Context = this

    final override fun getClient() = SessionManager.client()

    // Shows the text in the overlay panel when overlays are allowed, else through the share screen.
    final override fun showMessage(text: String, message: String?) {
        // Both paths finish this activity. With overlay permission the text goes to the overlay
        // service, which is started first if it is not running.
        if (Settings.canDrawOverlays(this)) {
            if (!OverlayServiceHelper.isRunning()) startForegroundService(Intent(this, OverlayService::class.java))
            OverlayServiceHelper.send(OverlayAction(4, text, message))
            finish()
            return
        }
        startActivity(Intent(this, ShareReceiverActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        )
        finish()
    }

    /**
     * A registered interceptor that returns true consumes the URL. Otherwise the URL goes to
     * ACTION_VIEW, and if no app can handle it the exception becomes a toast.
     */
    final override fun openUrl(url: String) {
        val handler = UrlHandler.interceptor
        if (handler != null && handler(this, url)) {
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            setTitle("No app can open this address.")
        }
    }

    final override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(DesignSettings.withAppearance(newBase))
    }

    final override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The recording is shared only for request 7415 with RESULT_OK; other results are ignored.
        if (requestCode == 7415 && resultCode == RESULT_OK) {
            SimSupport.shareRecording(this, data) { ValueSupplier(7).invoke() }
        }
    }

    final override fun onBackPressed() {
        // System back goes through the page stack, so it pops one level before it ever closes the
        // activity.
        back()
    }

    final override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new intent. The new page is pushed on top
        // of the existing stack and does not replace it.
        setIntent(intent)
        navigateTo(screenFromIntent(intent))
        handleShortcut(intent)
    }

    final override fun onPause() {
        super.onPause()
        // The flag changes only on a real transition, and each change posts one refresh for the
        // edge tab, if one exists, to the main looper.
        if (BubbleController.isForeground) {
            BubbleController.isForeground = false
            val tab = BubbleController.edgeTab
            if (tab != null) {
                Handler(Looper.getMainLooper()).post(BubbleRefreshTask(tab, 0))
            }
        }
    }

    final override fun onResume() {
        super.onResume()
        if (!BubbleController.isForeground) {
            BubbleController.isForeground = true
            val tab = BubbleController.edgeTab
            if (tab != null) {
                Handler(Looper.getMainLooper()).post(BubbleRefreshTask(tab, 0))
            }
        }
        try {
            // Hook failures are logged so the resume still reaches the page.
            ResumeHook.run(this)
        } catch (e: Throwable) {
            ExceptionUtils.log(e)
        }
        // On first launch the top page gets onShow twice: once from renderTop in onCreate and once
        // here.
        screenStack.lastOrNull()?.onShow()
    }

    /**
     * pendingScreens is static, so any instance sees it, and only a recreated onCreate takes and
     * clears it.
     */
    companion object {
        /** Screen factories pushed onto the rebuilt stack after the activity is recreated. */
        @JvmField
        @Volatile
        var pendingScreens: List<() -> Any?>? = null
    }
}
