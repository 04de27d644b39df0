/*
 * Copies the login page's load progress into the activity's progress bar, but only while that bar
 * is visible.
 */
package app.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.synoria.capture.ui.OdooLoginActivity

class LoginProgressClient(private val activity: OdooLoginActivity) : WebChromeClient() {
  override fun onProgressChanged(view: WebView, progress: Int) {
    if (activity.progress.visibility != View.VISIBLE) return
    activity.progress.progress = progress
  }
}
