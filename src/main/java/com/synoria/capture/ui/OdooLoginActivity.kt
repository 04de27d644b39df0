/*
 * Hosts an in-app Odoo web login: onCreate starts a LoginCallable FutureTask on a daemon thread,
 * builds the header, hint, info box, progress bar and a WebView with an error overlay stacked on
 * it, then calls startLogin, which runs a LoginTask on a BackgroundThread. The public views and
 * fields are shared with the helper classes that receive this activity, such as
 * OdooLoginWebClient, LoginProgressClient and LoginActions. showError swaps the progress bar for
 * the error panel. startLoginOnce uses loginStarted so the background work of the login request
 * runs at most once. The views that showError and startLogin use must exist before those methods
 * run, so startLogin is the last step of onCreate.
 */
package com.synoria.capture.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.calls.ClickHandler
import device.DeviceUtils
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean
import app.capture.model.BoundMode
import app.capture.model.DatabaseUrls
import app.capture.model.LoginRequest
import threads.BackgroundThread
import app.ui.ActionRunner2
import app.ui.LoginActions
import app.ui.LoginCallable
import app.ui.LoginProgressClient
import app.ui.LoginTask
import app.ui.OdooLoginWebClient
import app.ui.ViewClickListener
import app.util.ViewFactory
import app.util.AppContextHolder
import app.util.DesignSettings
import app.ui3.ButtonKind
import app.ui3.ThemedViews

/**
 * In-app Odoo login using an Android WebView. Failures are shown in an error
 * panel inside this screen with "Try again", "Log in again" and "Close".
 * Reads the "baseUrl", "dbHint" and "relogin" extras; see startLogin().
 */
class OdooLoginActivity : Activity() {
  companion object {
    /** The result this screen gives when the login is left. */
    @JvmField
    val resultCancelled = RESULT_CANCELED

    /** Opens the web login for [baseUrl]; [relogin] when a lost session is logged in again. */
    @JvmStatic
    fun launchLogin(context: Context, baseUrl: String, relogin: Boolean) {
      // Only the "baseUrl" and "relogin" extras are set here; "dbHint" is left out, so startLogin
      // reads it as null.
      val intent = Intent(context, OdooLoginActivity::class.java)
        .putExtra("baseUrl", baseUrl).putExtra("relogin", relogin)
      // A non-Activity context has no task to start the screen in, so FLAG_ACTIVITY_NEW_TASK is
      // added; without it, Android refuses startActivity from such a context.
      if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }

    /** Runs the login request's background work at most once per screen. */
    @JvmStatic
    fun startLoginOnce(activity: OdooLoginActivity) {
      val request = activity.loginRequest
      // compareAndSet flips the flag from false to true for the first caller only: with two calls,
      // the first proceeds and the second sees true and returns. A null request returns before the
      // flag is touched, so a call made after the request is set can still start the work.
      if (request == null || !activity.loginStarted.compareAndSet(false, true)) {
        return
      }
      BackgroundThread(ActionRunner2(request, 28, activity)).start()
    }
  }

  /**
   * The lateinit views are assigned in onCreate. web, errorBox, errorText and errorButtons are set
   * only when the WebView constructor succeeds; on the fallback path they stay unassigned.
   */
  lateinit var web: WebView
  lateinit var progress: ProgressBar
  lateinit var errorBox: LinearLayout
  lateinit var errorText: TextView
  lateinit var errorButtons: LinearLayout
  lateinit var formText: TextView
  lateinit var infoBox: LinearLayout
  /**
   * Stays null until it is set. While it is null, startLoginOnce does nothing.
   */
  var loginRequest: LoginRequest? = null
  /** [loginRequest] under the name ActionRunnable2 16 (a database chosen) sets. */
  var login: LoginRequest?
    get() = loginRequest
    set(value) { loginRequest = value }
  var retrying: Boolean = false
  /** Set once the connected session has been handed back, so the result is delivered only once. */
  var delivered: Boolean = false

  @Volatile
  var loginTask: FutureTask<*>? = null
  internal val loginStarted: AtomicBoolean = AtomicBoolean(false)

  override fun attachBaseContext(newBase: Context) {
    // The context is wrapped before super, so the resources of this screen use the appearance that
    // DesignSettings returns.
    super.attachBaseContext(DesignSettings.withAppearance(newBase))
  }

  /**
   * Swaps the loading bar for an error message plus "Try again" / "Log in
   * again" / "Close".
   */
  fun showError(message: String, showRetry: Boolean, showRelogin: Boolean) {
    errorText.text = message
    // Clearing the buttons first keeps repeated calls from stacking duplicate buttons.
    errorButtons.removeAllViews()
    if (showRetry) {
      val retry = LoginActions(this, 1)
      errorButtons.addView(
          TextView(this).apply {
            text = "Try again"
            contentDescription = "Try again"
            ThemedViews.styleButton(this, ButtonKind.Primary)
            setOnClickListener(ViewClickListener(this, retry, 2))
          })
    }
    if (showRelogin) {
      val relogin = LoginActions(this, 2)
      errorButtons.addView(
          TextView(this).apply {
            text = "Log in again"
            contentDescription = "Log in again"
            ThemedViews.styleButton(this, ButtonKind.Primary)
            setOnClickListener(ViewClickListener(this, relogin, 2))
          })
    }
    // Always present, even when there's nothing else to offer, so the user
    // is never left on this screen without a way out.
    val close = ViewFactory.createClickableText(this, "Close", false) { LoginActions(this, 3).call() }
    ViewFactory.setMargins(close, ctx = this, top = 8)
    errorButtons.addView(close)
    // The panel covers the WebView in the FrameLayout, and the progress bar is hidden, so only the
    // message and its buttons are visible.
    errorBox.visibility = View.VISIBLE
    progress.visibility = View.GONE
  }

  /** Hides the error panel, shows the loading bar and runs the login in the background. */
  fun startLogin() {
    val relogin = intent.getBooleanExtra("relogin", false)
    // A missing extra becomes an empty string rather than null; dbHint, by contrast, may be passed
    // on as null.
    val baseUrl = intent.getStringExtra("baseUrl") ?: ""
    val dbHint = intent.getStringExtra("dbHint")
    errorBox.visibility = View.GONE
    progress.visibility = View.VISIBLE
    // Every call starts a new thread with a new LoginTask. Unlike startLoginOnce, nothing here
    // stops repeated runs, for example from repeated "Try again" taps.
    BackgroundThread(LoginTask(this, baseUrl, relogin, dbHint)).start()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The application context is stored only when the holder is empty, so a value set earlier is
    // kept.
    if (AppContextHolder.appContext == null) {
      AppContextHolder.appContext = applicationContext
    }
    // Prepare the login on its own daemon thread so the UI thread never
    // waits for it.
    val task = FutureTask(LoginCallable(0, this))
    Thread(task, "oqc-login-begin").apply {
      isDaemon = true
      start()
    }
    loginTask = task

    // FLAG_SECURE blocks screenshots and screen recording of this screen and hides its content in
    // the recent-apps preview.
    window.setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE)

    val statusBarColor =
        if (DesignSettings.themeColors.isDark) 0xFFAEAEB2.toInt()
        else 0xFF0040DD.toInt()
    window.statusBarColor = statusBarColor

    // WebView must resize when the keyboard opens so the login form's
    // fields stay reachable.
    @Suppress("DEPRECATION")
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    val layout =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setBackgroundColor(DesignSettings.themeColors.background)
        }

    // Header with the title and a Cancel action.
    layout.addView(
        LinearLayout(this).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          setBackgroundColor(ViewFactory.linkColor())
          setPadding(
              ViewFactory.dpToPx(this@OdooLoginActivity, 12), 
              ViewFactory.dpToPx(this@OdooLoginActivity, 8), 
              ViewFactory.dpToPx(this@OdooLoginActivity, 12), 
              ViewFactory.dpToPx(this@OdooLoginActivity, 8))

          // Bold title filling the remaining width
          addView(
              ViewFactory.createText(
                      ctx = this@OdooLoginActivity,
                      text = "Log in to Odoo",
                      sizeSp = 16f,
                      color = DesignSettings.themeColors.background,
                      bold = true
                  )
                  .apply { 
                    // Width 0 with weight 1 makes the title take all remaining width, which pushes
                    // Cancel to the right edge.
                    layoutParams =
                        LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f
                            )
                  })

          addView(
              ViewFactory.createText(
                      ctx = this@OdooLoginActivity,
                      text = "Cancel",
                      sizeSp = 14f,
                      color = DesignSettings.themeColors.background,
                      bold = true
                  )
                  .apply {
                    setPadding(
                        ViewFactory.dpToPx(this@OdooLoginActivity, 12),
                        ViewFactory.dpToPx(this@OdooLoginActivity, 8),
                        ViewFactory.dpToPx(this@OdooLoginActivity, 4),
                        ViewFactory.dpToPx(this@OdooLoginActivity, 8)
                    )
                    setOnClickListener(ClickHandler(6, this@OdooLoginActivity))
                  })
        })

    // The hint is computed once for BoundMode.AUTO, and formText is assigned before the WebView is
    // created, so it exists on both paths.
    formText =
        ViewFactory.createText(
                ctx = this,
                text = DatabaseUrls.loginHint(BoundMode.AUTO),
                sizeSp = 12f,
                color = DesignSettings.themeColors.textMuted
            )
            .apply {
              setPadding(
                  ViewFactory.dpToPx(this@OdooLoginActivity, 12),
                  ViewFactory.dpToPx(this@OdooLoginActivity, 6),
                  ViewFactory.dpToPx(this@OdooLoginActivity, 12),
                  ViewFactory.dpToPx(this@OdooLoginActivity, 6))
              setBackgroundColor(DesignSettings.themeColors.surface)
            }
    layout.addView(formText)

    infoBox =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setBackgroundColor(DesignSettings.themeColors.panel)
          // The info box starts hidden; nothing in this class makes it visible.
          visibility = View.GONE
          setPadding(
              ViewFactory.dpToPx(this@OdooLoginActivity, 12),
              ViewFactory.dpToPx(this@OdooLoginActivity, 8),
              ViewFactory.dpToPx(this@OdooLoginActivity, 12),
              ViewFactory.dpToPx(this@OdooLoginActivity, 8))
        }
    layout.addView(infoBox)

    // Thin loading bar, hidden until a login attempt starts.
    progress =
        ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
          // The bar uses a 0–100 scale and stays hidden until startLogin shows it.
          max = 100
          visibility = View.GONE
        }
    layout.addView(
        progress,
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewFactory.dpToPx(this@OdooLoginActivity, 3)
        )
    )

    // Some phones ship with the WebView component switched off or
    // mid-update — then the constructor throws. Show a plain screen with an
    // instruction instead.
    web = try {
      WebView(this)
    } catch (_: Throwable) {
      // The fallback screen replaces the whole layout, so the header with Cancel is not shown; its
      // Close text is the only way out apart from Back.
      val fallback =
          LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(DesignSettings.themeColors.background)
            setPadding(
                ViewFactory.dpToPx(this@OdooLoginActivity, 20),
                ViewFactory.dpToPx(this@OdooLoginActivity, 32),
                ViewFactory.dpToPx(this@OdooLoginActivity, 20),
                ViewFactory.dpToPx(this@OdooLoginActivity, 20)
            )
          }
      fallback.addView(
          ViewFactory.createText(
              this,
              "This phone cannot show web pages inside apps right now.",
              16f,
              DesignSettings.themeColors.text,
              true
          )
      )
      val hint =
          ViewFactory.createText(
              this,
              "\"Android System WebView\" is switched off or is being updated. " +
                  "Open Play Store, search for it, and update or enable it. " +
                  "Until then, connect with an API key instead (Odoo > your name > " +
                  "Preferences > Account Security > New API Key).",
              14f,
              DesignSettings.themeColors.text
          )
      ViewFactory.setMargins(hint, ctx = this, top = 8)
      fallback.addView(hint)
      val close = ViewFactory.createClickableText(this, "Close", true) { LoginActions(this, 4).call() }
      ViewFactory.setMargins(close, ctx = this, top = 16)
      fallback.addView(close)
      // Returning here skips the error overlay, the WebView settings and startLogin, so no login
      // runs. errorBox and errorText remain unassigned, and showError must not be reached in this
      // state.
      setContentView(fallback)
      return
    }
    // Let autofill services recognize the login form's fields.
    web.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES

    // Error panel laid over the WebView.
    val overlay =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setBackgroundColor(DesignSettings.themeColors.background)
          visibility = View.GONE
          setPadding(
              ViewFactory.dpToPx(this@OdooLoginActivity, 20),
              ViewFactory.dpToPx(this@OdooLoginActivity, 24),
              ViewFactory.dpToPx(this@OdooLoginActivity, 20),
              ViewFactory.dpToPx(this@OdooLoginActivity, 20)
          )
            }
    // errorBox is the same overlay that showError reveals and startLogin hides.
    errorBox = overlay

    errorText =
        ViewFactory.createText(
            ctx = this,
            text = "",
            sizeSp = 15f,
            color = DesignSettings.themeColors.text
        )
    overlay.addView(errorText)

    errorButtons =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
        }
    overlay.addView(errorButtons, ViewFactory.createTopMarginParams(this@OdooLoginActivity, 16))

    // The overlay is added after the WebView, so it draws on top of it when visible and hides the
    // page underneath.
    val stack =
        FrameLayout(this).apply {
          addView(
              web,
              FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT
              )
          )
          addView(
              overlay,
              FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT
              )
          )
        }
    // Height 0 with weight 1 gives the stack all the vertical space left under the header, hint,
    // info box and progress bar.
    layout.addView(
        stack,
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        )
    )
    setContentView(layout)

    web.settings.apply {
      // Required for Odoo's /web login page to render at all — it is a
      // JS application, nothing loads without it.
      javaScriptEnabled = true
      // DOM storage is enabled alongside JavaScript for the web client's page state.
      domStorageEnabled = true
      // File and content URL access are all turned off, so pages cannot read local files or
      // content providers through this WebView.
      allowFileAccess = false
      allowContentAccess = false
      allowFileAccessFromFileURLs = false
      allowUniversalAccessFromFileURLs = false
      // Without multiple-window support, links that ask for a new window do not open extra
      // WebViews.
      setSupportMultipleWindows(false)
      setGeolocationEnabled(false)
      mediaPlaybackRequiresUserGesture = true
      // An HTTPS page may not load any HTTP subresources.
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      cacheMode = WebSettings.LOAD_DEFAULT
    }
    DeviceUtils.applyForceDark(web.settings)
    // Third-party cookies are accepted in this WebView.
    CookieManager.getInstance()
        .setAcceptThirdPartyCookies(
            web, true
        )

    // The clients receive this activity, so page events reach the shared fields and views of this
    // screen.
    web.webViewClient = OdooLoginWebClient(this)
    web.webChromeClient = LoginProgressClient(this)
    // This must come after the views above are assigned, because startLogin writes to errorBox and
    // progress.
    startLogin()
  }

  override fun onBackPressed() {
    // The order matters. The isInitialized check comes first, so on the fallback path errorBox is
    // never read. While the error panel is visible, Back leaves the screen instead of stepping
    // through the page history.
    if (!::web.isInitialized || errorBox.visibility == View.VISIBLE || !web.canGoBack()) {
      // Leaving by Back always reports RESULT_CANCELED, the same value as resultCancelled.
      setResult(RESULT_CANCELED)
      finish()
    } else {
      web.goBack()
    }
  }

  /**
   * The WebView is stopped and detached from its parent before destroy. Any exception is
   * swallowed, including the one for an unassigned web on the fallback path, so super.onDestroy
   * still runs.
   */
  override fun onDestroy() {
    try {
      web.stopLoading()
      (web.parent as? ViewGroup)?.removeView(web)
      web.destroy()
    } catch (_: Exception) {
    }
    super.onDestroy()
  }
  }
