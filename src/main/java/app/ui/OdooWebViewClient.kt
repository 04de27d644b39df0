/*
 * Keeps the Odoo page in the WebView only for links under the allowed base address, hands other
 * links to outside apps, and shows an error text when a main-frame load fails. The failure flag is
 * cleared at each page start and set by errors, so the finish callback hides the error only after
 * a load that did not fail.
 */
package app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import app.capture.model.OdooAddress
import com.synoria.capture.ui.OdooWebActivity

class OdooWebViewClient(
    private val errorView: TextView,
    private val allowedUrl: String,
    private val activity: OdooWebActivity,
) : WebViewClient() {
    private var mainFrameFailed = false

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        mainFrameFailed = false
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (!mainFrameFailed) errorView.visibility = View.GONE
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Subresource failures leave the error view alone.
        if (!request.isForMainFrame) return
        mainFrameFailed = true
        errorView.visibility = View.VISIBLE
        errorView.text = "Odoo could not be opened here. Check the internet connection and go back to try again."
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url.toString()
        if (OdooAddress.matchesBase(allowedUrl, target)) return false
        // A failure to start an outside app is dropped; returning true still keeps the WebView
        // from loading the link.
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        }
        return true
    }
}
