package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import app.media.CaptureStatus
import app.activity2.RecentsPrefs
import app.odoo.sync.ItemKind
import app.odoo.sync.ContextManager
import app.ui3.Appearance
import app.util.DesignSettings
import app.form.AppSettings
import app.company.CompanyConflict
import overlay.PanelScreen
import app.ui.StagePicker
import com.synoria.capture.widget.LazyWidgetProvider
import com.synoria.capture.ui.NavHostActivity
import org.json.JSONArray
import org.json.JSONObject

/** Shared callback; [kind] selects which action runs with [target] and [payload]. */
class ActionLambda3(@JvmField val target: Any?, @JvmField val kind: Int, @JvmField val payload: Any?) : Function1<Any?, Any?> {
    /**
     * Same fields as the primary constructor, with payload taken first.
     */
    constructor(payload: String?, target: Any?, kind: Int) : this(target, kind, payload)

    /**
     * Each branch casts target, payload and p1 to fixed types. A kind built with the wrong types
     * throws ClassCastException here.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            3 -> {
                val routes = payload as List<*>
                val context = target as Context
                val index = p1 as Int
                // An index outside Appearance.values() throws ArrayIndexOutOfBoundsException
                // before any setting changes.
                val appearance = Appearance.values()[index]
                DesignSettings.appearance = appearance
                DesignSettings.store?.putString("appearance", appearance.key)
                // This is set before recreate so the new activity can restore these routes. An
                // empty list is stored as null.
                NavHostActivity.pendingScreens = if (routes.isEmpty()) null else routes as List<() -> Any?>
                var ctx: Context? = context
                var activity: Activity? = null
                // This walks the wrapper chain to the first Activity. Without one, nothing is
                // recreated, though the appearance has already changed.
                while (ctx is ContextWrapper) {
                    if (ctx is Activity) {
                        activity = ctx
                        break
                    }
                    ctx = ctx.baseContext
                }
                activity?.recreate()
                return Unit
            }
            4 -> {
                val context = target as Context
                val page = payload as WhatsAppAutoReadPage
                val enabled = p1 as Boolean
                // Mode 0 is Context.MODE_PRIVATE. apply updates the in-memory preferences at once
                // and writes to disk later.
                context.applicationContext.getSharedPreferences("oqc_wa_auto", 0).edit().putBoolean("on", enabled).apply()
                page.rebuild()
                return Unit
            }
            11 -> {
                val page = target as PanelScreen
                val icon = payload as ItemKind
                val enabled = p1 as Boolean
                val current = ContextManager.settings.loadContextSettings().railItems
                val updated = if (enabled) (current + icon).take(5) else current - icon
                ContextManager.settings.updateSettings { it.copy(railItems = updated) }
                // The five-icon limit is detected by re-reading the saved list: if the icon was
                // switched on but is not there, the save dropped it.
                if (enabled && !ContextManager.settings.loadContextSettings().railItems.contains(icon)) {
                    page.host.setTitle("Five icons at most. Switch another one off first.")
                }
                page.buildRecordsPanel()
                return Unit
            }
            14 -> {
                val settings = target as RecentsPrefs
                val context = payload as Context
                val show = p1 as Boolean
                settings.prefs.putBoolean("sh_today", show)
                LazyWidgetProvider.refresh(context)
                return Unit
            }
            15 -> {
                // true when the expected value differs from the current one
                val expectedJson = target as JSONObject
                val currentJson = payload as JSONObject
                val key = p1 as String
                val expected = expectedJson.get(key)
                // An array expectation is never reported as a difference.
                return if (expected is JSONArray) {
                    false
                } else {
                    var actual: Any? = currentJson.opt(key)
                    if (actual is JSONArray) {
                        // For an array value, only its first element is compared.
                        actual = actual.opt(0)
                    }
                    val falseValue = java.lang.Boolean.FALSE
                    // false, JSONObject.NULL and a missing key all become "", so false and null
                    // count as the same value.
                    val expectedVal = if (expected == falseValue || expected == JSONObject.NULL) "" else expected.toString()
                    val actualVal = if (actual == falseValue || actual == null || actual == JSONObject.NULL) "" else actual.toString()
                    // Example: "1" and "1.0" differ as text, but when toDoubleOrNull accepts both they
                    // are compared as doubles and count as equal; "abc" and "abd" differ.
                    expectedVal != actualVal && (expectedVal.toDoubleOrNull() == null || actualVal.toDoubleOrNull() == null || expectedVal.toDouble() != actualVal.toDouble())
                }
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
