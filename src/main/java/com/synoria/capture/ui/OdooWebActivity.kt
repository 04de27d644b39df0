package com.synoria.capture.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import app.company.CompanyContext
import app.company.CompanySupport
import device.DeviceUtils
import app.capture.model.AuthMode
import app.capture.model.OdooAddress
import app.capture.model.SessionManager
import app.ui.OdooWebViewClient
import app.util.DesignSettings
import app.ui3.TextStyles

/**
 * In-app browser for a page on the connected Odoo server. Only URLs that
 * belong to the configured base URL are opened. When the app is logged in by
 * session, its session cookies are handed to the WebView under the
 * connection's base URL first.
 */
class OdooWebActivity : Activity() {
  lateinit var web: WebView

  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(DesignSettings.withAppearance(newBase))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE)
    val url = intent.getStringExtra("url").orEmpty()
    var secure = ""
    val baseUrl = SessionManager.getSettings().baseUrl
    // A missing, empty or non-matching url, or an empty base URL, closes the screen before
    // anything loads.
    if (url.isEmpty() || baseUrl.isEmpty() ||
        !OdooAddress.matchesBase(baseUrl, url)) {
      finish()
      return
    }

    // Copy the session cookies (plus the active company, if any) into the
    // WebView's cookie store.
    val store = SessionManager.getStore()
    val connection = store.getConnection()
    val cookies = store.session
    // Cookies are copied only for a session login that has stored cookies. The copy runs before
    // the WebView exists and before loadUrl, so the first request can carry them.
    if (connection != null && connection.mode == AuthMode.SESSION &&
        cookies != null && !cookies.isEmpty()) {
      val connectionBaseUrl = connection.baseUrl
      var header = cookies.toCookieHeader()
      val companyId = CompanyContext.getCompanyIdOrNull()
      if (companyId != null) {
        header =
            CompanySupport.rewriteCidsHeader(
                header,
                listOf(companyId),
                CompanySupport.cidsFormatFor(connection.serverVersion))
      }
      try {
        val manager = CookieManager.getInstance()
        // Secure is added only for an https base URL, so the cookies still reach a plain-http
        // server.
        if (connectionBaseUrl.startsWith("https://")) {
          secure = "; Secure"
        }
        // setCookie takes one cookie per call, so the header is split on ';' and pieces without
        // '=' are skipped. Example: "a=1; b=2" on https gives "a=1; Path=/; Secure" and "b=2;
        // Path=/; Secure". Path=/ makes each cookie apply to every path on the host.
        for (part in header.split(';')) {
          val cookie = part.trim().toString()
          if (cookie.contains('=')) {
            manager.setCookie(connectionBaseUrl, "$cookie; Path=/$secure")
          }
        }
        // flush() writes the copied cookies out to persistent storage.
        manager.flush()
      } catch (_: Exception) {
      }
    }

    web =
        try {
          WebView(this)
        } catch (_: Throwable) {
      Toast.makeText(
              this,
              "Android System WebView is switched off or is being updated." +
                  " Update or enable it in the Play Store, or use Open in browser.",
              Toast.LENGTH_LONG)
          .show()
      finish()
      return
    }
    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = true
    }
    // Cookies are accepted, third-party cookies are not.
    runCatching {
      val manager = CookieManager.getInstance()
      manager.setAcceptCookie(true)
      manager.setAcceptThirdPartyCookies(web, false)
    }
    DeviceUtils.applyForceDark(web.settings)
    // No file or content access, and no mixed http/https content.
    web.settings.allowFileAccess = false
    web.settings.allowContentAccess = false
    web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

    // "Opening Odoo…" label centered over the WebView; handed to the
    // WebView client together with the base URL.
    val stack = FrameLayout(this)
    val loading =
        TextView(this).apply {
          text = "Opening Odoo…"
          TextStyles.setSnappedTextSize(this, 15f)
          gravity = Gravity.CENTER
          setTextColor(0xFF48484A.toInt())
          setPadding(48, 48, 48, 48)
        }
    web.webChromeClient = WebChromeClient()
    web.webViewClient =
        OdooWebViewClient(loading, baseUrl, this)
    stack.addView(web)
    // Added last so the label draws over the WebView.
    stack.addView(
        loading,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
    setContentView(stack)
    web.loadUrl(url)
  }

  override fun onBackPressed() {
    // Walk back through the WebView's history before leaving the screen.
    if (::web.isInitialized && web.canGoBack()) {
      web.goBack()
    } else {
      super.onBackPressed()
    }
  }

  override fun onDestroy() {
    // web stays unassigned when onCreate returned early.
    if (::web.isInitialized) {
      runCatching {
        // Cookies are read before destroy(); a failure is ignored so teardown still runs.
        CompanyContext.applyCidsParam(
            CookieManager.getInstance()
                .getCookie(SessionManager.getSettings().baseUrl)
        )
      }
      web.stopLoading()
      web.destroy()
    }
    super.onDestroy()
  }
}
