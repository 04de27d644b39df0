package app.ui

import android.app.job.JobParameters
import app.capture.model.CapturePlan
import app.capture.model.OdooModels
import app.capture.model.SourceInfo
import outbox.HistoryStore
import outbox.OutboxStore
import java.io.File
import javax.crypto.KeyGenerator
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.google.android.gms.common.GoogleApiAvailabilityLight
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.synoria.capture.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import app.capture.model.FreshSession
import com.synoria.capture.OdooSetting
import googletasks.GoogleTasksServer
import com.synoria.capture.data.OutboxJobService
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.json.JSONArray
import java.time.Duration

/**
 * Points the app's connection at [odoo]. The app's singletons are one per process, while Robolectric
 * starts a fresh App for each test: they are bound to this test's App first.
 */
fun connect(odoo: OdooServer) {
    FreshSession.bind()
    OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo)
}

/** Starts MainActivity the way the launcher or a link does, with the given extras. */
fun startMain(vararg extras: Pair<String, String>): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    extras.forEach { intent.putExtra(it.first, it.second) }
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** Idles the main looper, as the app's background work (Odoo calls) runs, until [done] holds or 20 s pass. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
}

/** The capture's start pick (ActionTask2 5), then [label] in the sheet's type list. */
fun pickType(panel: CaptureFormPanel, label: String): Boolean {
    ActionTask2(panel, 5, null)()
    val types = panel.views.sheet.recordTypeSelector
    types.getChildAt(0).performClick()
    return clickText(types, label)
}

/** The system starts the outbox job (2923), as it does once a network is there. */
fun startOutboxJob() {
    Robolectric.setupService(OutboxJobService::class.java)
        .onStartJob(JobParameters(null, null, 2923, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
}

/** Names the capture form's contact [name], taps the sheet's Save and waits for the result card: the attachments, with [fields], of the contact it made (the newest). */
fun saveContactAttachments(root: View, name: String, fields: List<String>): JSONArray {
    simpleField(root, "Name *").setText(name)
    check(clickText(root, "Save"))
    idleUntil { texts(root).contains("Undo") }
    val client = app.capture.model.SessionManager.client()
    val partners = client.searchRead("res.partner", JSONArray(), listOf("id"))
    val partner = partners.getJSONObject(partners.length() - 1).getInt("id")
    return client.searchRead("ir.attachment", JSONArray().put(JSONArray().put("res_model").put("=").put("res.partner"))
        .put(JSONArray().put("res_id").put("=").put(partner)), fields)
}

/** Idles the main looper while the app's background work (Odoo calls) runs, until [done] holds. */
fun waitUntil(activity: android.app.Activity, seconds: Int = 10, done: (List<String>) -> Boolean): List<String> {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val texts = texts(activity.window.decorView)
        if (done(texts) || System.currentTimeMillis() > end) return texts
        Thread.sleep(100)
    }
}

fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the view showing [text] the way a tap does: on the nearest clickable view around it. */
fun clickText(root: View, text: String): Boolean {
    var view: View? = findText(root, text) ?: return false
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    return view?.performClick() ?: false
}

fun findText(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** The input of the simple form's row labelled [label] (the label and its input sit two levels apart). */
fun simpleField(root: View, label: String): EditText =
    (findText(root, label)!!.parent.parent as View).getFocusables(View.FOCUS_DOWN).first { it is EditText } as EditText

/** A blank manual capture of [type] (it stops at LeadExtractor's blanked pattern before the start pick): the type's chip is the next step. */
fun openBlank(service: OverlayService, type: String): CaptureFormPanel {
    runCatching { service.showShared("", null, "Manual", type) }
    return service.panel!!.also { it.onChipClicked(OdooModels.findModel(type)) }
}

/** The input of the form row labelled [label]. */
fun fieldUnder(view: View, label: String): EditText? {
    if (view is LinearLayout && view.childCount >= 2 && (view.getChildAt(0) as? TextView)?.text?.toString()?.removeSuffix(" *") == label) {
        firstEditText(view.getChildAt(1))?.let { return it }
    }
    return if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { fieldUnder(view.getChildAt(it), label) } else null
}

private fun firstEditText(view: View): EditText? = when (view) {
    is EditText -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstEditText(view.getChildAt(it)) }
    else -> null
}

/**
 * Robolectric's device has no Play services: the Play Store and Play services packages are
 * installed, signed with the first certificate that play-services-basement itself trusts. The
 * Google Tasks stand-in is started and the app pointed at it (its `test_base`, an account).
 */
fun connectGoogle(context: Context): GoogleTasksServer {
    val known = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza").apply { isAccessible = true }.get(null) as Array<*>
    val cert = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf").apply { isAccessible = true }.invoke(known[0]) as ByteArray
    for (name in listOf("com.android.vending", "com.google.android.gms")) shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        @Suppress("DEPRECATION")
        versionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
        @Suppress("DEPRECATION")
        signatures = arrayOf(Signature(cert))
        applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true }
    })
    val google = GoogleTasksServer(0)
    context.getSharedPreferences("wpg_google", 0).edit().putString("test_base", "http://127.0.0.1:${google.port()}").putString("account_email", "asha@demo.example").commit()
    return google
}

/** A lead [name] that an earlier process queued while Odoo could not be reached, written to the outbox's own folder (files/wpe/outbox); answers the entry's id. */
fun queueEarlierSave(name: String): String {
    val app = RuntimeEnvironment.getApplication()
    // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
    if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    val plan = CapturePlan(planId = "t52-" + name.hashCode(), type = OdooModels.leadModel, values = mapOf("name" to name),
        source = SourceInfo(appLabel = "Mail", capturedAtMillis = System.currentTimeMillis(), capturedBy = "admin", originalText = name, manual = false),
        data = null, followUp = null)
    return OutboxStore(File(app.filesDir, "wpe/outbox")).enqueue(plan, null, "No connection", false, null)!!.id
}
