package app.calls

import android.Manifest
import android.content.Context
import app.capture.model.SessionManager
import app.company.CompanyRefresher
import app.util.AiSettings
import app.util.AppContextHolder
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.TextView
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import outbox.HistoryStore
import javax.crypto.KeyGenerator
import com.synoria.capture.ui.MainActivity
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.ShadowWindowManagerImpl

/** A ringing number is looked up in Odoo and its record shows on the caller card. */
@RunWith(RobolectricTestRunner::class)
class RingingCallCardTest {
    private val odoo = OdooServer(0)

    @After
    fun tearDown() {
        // The calls switch off again: no phone listener stays behind for the next test.
        CallOverlayManager.restart(RuntimeEnvironment.getApplication(), false)
        odoo.stop()
    }

    @Test
    fun aRingingCustomerNumberShowsTheirLeadOnTheCallCard() {
        odoo.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application
        freshSession(app)
        OdooSetting.pointAt(activity, odoo)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        ShadowSettings.setCanDrawOverlays(true)
        // The settings' "calls" row switched on.
        CallOverlayManager.restart(app, true)
        assertCardShowsOnRing(app)
    }

    @Test
    fun callDetectionComesBackWhenTheServiceStartsAgain() {
        // The card of the test before is taken down (its removal was posted when its calls were
        // switched off).
        runCatching { shadowOf(Looper.getMainLooper()).idle() }
        odoo.start()
        val app = RuntimeEnvironment.getApplication()
        freshSession(app)
        OdooSetting.pointAt(app, odoo)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        ShadowSettings.setCanDrawOverlays(true)
        // The Calls switch was turned on in an earlier process: only the stored setting is left.
        CallOverlayManager.getServices(app).settings.saveSettings { SettingsUpdater(0, true).invoke(it) as CallSettings }
        CallOverlayManager.stopCallMonitoring()
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val service = Robolectric.buildService(OverlayService::class.java).create()
        try {
            assertCardShowsOnRing(app)
        } finally {
            service.destroy()
        }
    }

    private fun assertCardShowsOnRing(app: Context) {
        val phone = Shadow.extract<ShadowTelephonyManager>(app.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+91 98250 22222")
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java) as WindowManagerImpl)
        var shown = emptyList<String>()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = windows.views.flatMap { texts(it) }
            if (shown.any { it.contains("Meera Joshi") }) break
            Thread.sleep(50)
        }
        assertTrue(shown.toString(), shown.any { it.contains("Meera Joshi") })
    }

    /** Robolectric keeps the process-wide session of the tests before: bind it to this test's App again. */
    private fun freshSession(app: Context) {
        AppContextHolder.context = app
        AiSettings.sp = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        AiSettings.initialized = true
        SessionManager::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        CompanyRefresher.service = null
        CompanyRefresher.cachedKey = null
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
