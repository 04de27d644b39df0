package app.capture.model

import android.webkit.CookieManager
import app.util.AiSettings
import outbox.HistoryStore

/** The connection's secrets kept outside the saved connection: the legacy settings' API key and the browser's cookies. */
enum class FailureKind {
    LEGACY_SETTINGS,
    BROWSER_COOKIES;

    /** The API key of the legacy settings, decrypted; empty when none is stored. */
    fun apiKey(): String = HistoryStore.decrypt(AiSettings.getPref("apiKeyEnc"))

    /** Forgets the browser's cookies; a missing CookieManager is not fatal. */
    fun clear() {
        try {
            val cm = CookieManager.getInstance()
            cm.removeAllCookies(null)
            cm.flush()
        } catch (_: Exception) {
        }
    }
}
