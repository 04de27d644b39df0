package overlay

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import app.address.OcrProcessor
import app.assist.state.OverlayPanel
import app.odoo.sync.ContactResolver
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxRecord
import app.odoo.sync.CtxState
import app.companies.ActivityDraft
import app.odoo.sync.ScanTrigger
import app.ui.Page
import com.synoria.capture.assist.AssistCapture
import com.synoria.capture.assist.WaAutoReadService
import com.synoria.capture.service.OverlayService
import scan.ScanError
import scan.ScanFound

/**
 * The context toolbar and the side rail of the running [OverlayService]: it creates both when the
 * service starts, keeps them in step with the context settings, and starts the screen reads
 * that feed the toolbar.
 */
object AssistOverlay {
    @JvmField @Volatile var overlayService: OverlayService? = null

    /** The toolbar window over other apps. */
    @JvmField var bubble: ContextToolbarOverlay? = null

    /** The edge handle and its quick-icon panel. */
    @JvmField var railOverlay: OverlayPanel? = null

    /** Set while the user has paused the toolbar. */
    @JvmField var paused = false

    /** Set while a popup of the app covers the screen. */
    @JvmField var started = false

    /** The record the next scan should look up first. */
    @JvmField var lookupRequest: CtxRecord? = null

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val handler = mainHandler

    /** The toolbar follows every lookup state: its layout from the scan's outcome, then a redraw (ActivityDraft 20). */
    private val stateListener: (CtxState) -> Unit = { ActivityDraft(20)(it) }

    val service: OverlayService? get() = overlayService
    val current: ContextToolbarOverlay? get() = bubble

    fun start(svc: OverlayService, wm: WindowManager) {
        overlayService = svc
        ContextManager.init(svc)
        val settings = ContextManager.settings.loadContextSettings()
        bubble = ContextToolbarOverlay(svc, wm, this).also { it.applySettings(settings) }
        railOverlay = OverlayPanel(svc, wm, this).also { it.updateOverlay(settings, canShowBubble()) }
        ContextManager.listeners.addIfAbsent(stateListener)
    }

    fun stop() {
        ContextManager.listeners.remove(stateListener)
        bubble?.removeOverlay()
        bubble = null
        railOverlay?.updateOverlay(ContextManager.settings.loadContextSettings(), false)
        railOverlay = null
        overlayService = null
    }

    /** The rail shows only while the service runs and the user has not paused it. */
    @JvmStatic
    fun canShowBubble(): Boolean = overlayService != null && !paused

    /** Brings the rail in step with the current settings. */
    @JvmStatic
    fun refreshBubble() {
        railOverlay?.updateOverlay(ContextManager.settings.loadContextSettings(), canShowBubble())
    }

    /** Applies the stored settings to the toolbar and the rail; a changed filter reads the screen again. */
    @JvmStatic
    fun applyBubblePrefs(filterChanged: Boolean) {
        bubble?.applySettings(ContextManager.settings.loadContextSettings())
        refreshBubble()
        if (filterChanged) requestScan(ScanTrigger.REFRESH)
    }

    /** Looks up a contact the user gave or confirmed: [number] named [name], found by [reason]. */
    @JvmStatic
    fun reportContact(number: String, name: String, reason: String) {
        val keys = ContactResolver.resolve(listOf(number), emptyList(), name)
        ContextManager.lookup(keys, reason, ScanTrigger.PLUS, "", reason)
    }

    /** Reads the chat open in WhatsApp through the accessibility service, or the screen through the assistant. */
    @JvmStatic
    fun autoRead(trigger: ScanTrigger) {
        val reader = WaAutoReadService.instance
        if (reader == null) {
            requestScan(trigger)
            return
        }
        ContextManager.startReading(trigger)
        reader.read { result ->
            when (result) {
                is ScanFound -> reportContact(result.phone, result.name, "WhatsApp chat")
                is ScanError -> ContextManager.reportError(trigger, result.reason, null)
            }
        }
    }

    /** Reads the screen below with the assistant and looks up what it shows. */
    @JvmStatic
    fun requestScan(trigger: ScanTrigger) {
        val svc = overlayService ?: return
        ContextManager.startReading(trigger)
        AssistCapture.request(svc) { result ->
            val parsed = result.parsed
            if (parsed == null) {
                ContextManager.reportError(trigger, result.problem ?: "Nothing was read.", null)
            } else {
                ContextManager.lookup(ContactResolver.buildScreenContacts(parsed, emptyList()), result.appLabel, trigger, parsed.packageName, "assistant")
            }
        }
    }

    /** The rail's "show" icon: brings the toolbar back and reads the screen again. */
    fun requestShow() {
        bubble?.let {
            it.dismissed = false
            it.advanceState()
        }
        autoRead(ScanTrigger.RAIL)
    }

    /** Whether the toolbar of [svc] is on screen now. */
    @JvmStatic
    fun isShowing(svc: OverlayService): Boolean = svc === overlayService && bubble?.attached == true

    fun showMessage(text: String) {
        val svc = overlayService ?: return
        Toast.makeText(svc, text, Toast.LENGTH_SHORT).show()
    }

    fun showScreen(page: Page) {
        overlayService?.showScreen(page)
    }

    /** The text in [crop] of [bitmap], read with OCR; null without a bitmap. */
    @JvmStatic
    suspend fun ocrCrop(bitmap: Bitmap?, crop: Rect?): String? {
        val source = bitmap ?: return null
        val part = if (crop == null) source
        else Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height())
        return OcrProcessor.processBitmap(part) {}.joinToString("\n")
    }

    /** The first line of [lines] that is not in [seen], read from [bitmap] when [lines] is empty. */
    @JvmStatic
    suspend fun buildSuggestion(lines: List<String>?, seen: List<String>?): String? {
        val known = seen.orEmpty().map { it.lowercase() }.toSet()
        return lines.orEmpty().firstOrNull { it.isNotBlank() && it.lowercase() !in known }
    }
}
