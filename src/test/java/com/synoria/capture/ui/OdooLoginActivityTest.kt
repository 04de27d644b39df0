package com.synoria.capture.ui

import android.os.Looper
import app.capture.model.AuthMode
import app.capture.model.ConnectionConfig
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import app.dispatch.OdooSyncHelper
import app.util.AiSettings
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import outbox.HistoryStore
import javax.crypto.KeyGenerator

/**
 * Job 2: a web-login session that Odoo ended is logged in again: the capture form's "connect" opens
 * the web login for the saved server, which reaches the server and opens its login page.
 * (The rest, from the finished login page to the saved session, goes through OdooAddress.normalize,
 * whose address pattern is a blanked literal: LoginUrls.isLoginUrl and OdooConnectionManager.login
 * refuse every address, so the session cannot reach the connection in this code.)
 */
@RunWith(RobolectricTestRunner::class)
class OdooLoginActivityTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun loginAgainOpensTheServersLoginPage() {
        val app = RuntimeEnvironment.getApplication()
        FreshSession.bind()
        // The connection an earlier web login saved, marked lost when Odoo ended its session.
        OdooSyncHelper(app).saveConnection(ConnectionConfig(AuthMode.SESSION, odoo.url(), OdooServer.DB, "admin",
            "Asha Patel", 1, OdooServer.DB, sessionLost = true))
        // As CaptureFormPanel.connectOdoo starts it.
        val settings = SessionManager.fallbackInstance.getSettings()
        OdooLoginActivity.launchLogin(app, settings.baseUrl, settings.sessionLost)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(OdooLoginActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(OdooLoginActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 15_000
        while (shadowOf(activity.web).lastLoadedUrl == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val url = shadowOf(activity.web).lastLoadedUrl
        assertTrue(url.toString(), url.orEmpty().startsWith(odoo.url() + "/web/login"))
        assertEquals(odoo.url(), activity.loginRequest?.baseUrl)
        assertTrue(!activity.isFinishing && activity.errorBox.visibility != android.view.View.VISIBLE)
    }

    @Test
    fun anApiKeyKeptInTheOlderSettingsConnects() {
        FreshSession.bind()
        // No saved connection: the server, database, login and key an earlier version kept in its settings.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        AiSettings.sp.edit().putString("baseUrl", odoo.url()).putString("db", OdooServer.DB).putString("login", "admin")
            .putString("apiKeyEnc", HistoryStore.encrypt(OdooSetting.KEY)).commit()
        assertTrue(SessionManager.client().authenticate() > 0)
    }
}
