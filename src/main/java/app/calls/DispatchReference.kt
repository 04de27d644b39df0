/*
 * Runs one of twelve zero-argument branches, picked by caseIndex. Branches that use receiver cast
 * it to the type they need, so a caseIndex paired with the wrong receiver throws
 * ClassCastException. Some branches compute a value, such as a popup or toolbar height, a
 * LogHelper under a per-server key, or a session version. The rest call one method on the receiver
 * or on a shared object.
 */
package app.calls

import app.capture.model.OdooConnectionManager
import app.capture.model.SessionManager
import app.assist.state.FactMapper
import app.dispatch.LogHelper
import app.odoo.sync.EvenOddCounter
import app.odoo.sync.LanguageSync
import app.odoo.sync.OdooRecordGateway
import app.company.CompanyContext
import app.shortcut2.ShortcutIds
import app.company.CompanyRefresher
import app.menu2.SessionVersion
import app.settings2.CaptureHub
import app.ui.MappingFunction
import app.ui.TaskReminderSection
import app.media.UiHelpers
import com.synoria.capture.service.OverlayService
import kotlin.jvm.internal.FunctionReferenceImpl
import overlay.ContextToolbarOverlay

class DispatchReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val caseIndex: Int) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
        override fun invoke(): Any? {
            when (caseIndex) {
                0 -> {
                    val ctx = (receiver as CallPopup).context
                    // Gives half the screen height, but never less than 160 converted by
                    // UiHelpers.toPx. With heightPixels 1000 and a 420 px minimum the result is
                    // 500; with 600 it is 420.
                    val half = (ctx.resources.displayMetrics.heightPixels * 0.5f).toInt()
                    val minUseful = UiHelpers.toPx(ctx, 1, 160f).toInt()
                    return if (half < minUseful) minUseful else half
                }
                1 -> {
                    (receiver as OverlayService).onPlusLongPressed()
                    return Unit
                }
                2 -> {
                    val state = SessionManager.fallbackInstance.state
                    LanguageSync.sync(state)
                    val gateway = OdooRecordGateway(state, 2)
                    val normalizedUrl = state.baseUrl.trimEnd('/')
                    val base = "$normalizedUrl|${state.db}|${state.userId}"
                    val companyId = CompanyContext.getCompanyId()
                    // The key is the URL without trailing slashes, then db and userId, joined by
                    // "|". It adds "|c<companyId>" only when the id is above 0, then always
                    // "|phone-v3". For db "main", user 7 and company 3 it ends in
                    // "|main|7|c3|phone-v3".
                    val key = (if (companyId > 0) base.plus("|c$companyId") else base).plus("|phone-v3")
                    val loader = EvenOddCounter(gateway, ModelCatalog(23), FactMapper(23))
                    return LogHelper(state.userId, key, loader)
                }
                3 -> {
                    (receiver as TaskReminderSection).presenter.openApp(MappingFunction(14))
                    return Unit
                }
                4 -> {
                    val overlay = receiver as ContextToolbarOverlay
                    val b = overlay.computeBounds()
                    val screenHeight = b.bottom - b.top
                    val safeHeight = if (screenHeight < 0) 0 else screenHeight
                    val openCap = UiHelpers.toPx(overlay.getThemedContext(), 1, 220f).toInt()
                    val openTarget = (safeHeight * 0.45f).toInt()
                    // Clamps between the toPx cap and the screen height. With a 2000 px screen and
                    // a 600 px cap, 45% is 900 and wins. With a 500 px screen, max gives 600 and
                    // min cuts it to 500. Negative bounds give 0.
                    return Math.min(safeHeight, Math.max(openCap, openTarget))
                }
                5 -> {
                    (receiver as OdooConnectionManager).persistCookies()
                    return Unit
                }
                6 -> {
                    return CompanyRefresher.cacheKey()
                }
                7 -> {
                    return CaptureHub.identity()
                }
                8 -> {
                    // Any failure while reading the session info yields SessionVersion.EMPTY
                    // instead of throwing.
                    return runCatching {
                        val versionInfo = SessionManager.fallbackInstance.getState().sessionInfo()
                        SessionVersion(versionInfo.serverMajor, versionInfo.serverVersion)
                    }.getOrDefault(SessionVersion.EMPTY)
                }
                9 -> {
                    // Cases 9 and 10, and every index above 10, each return ShortcutIds.newId()
                    // cast to String.
                    return ShortcutIds.newId() as String
                }
                10 -> {
                    return ShortcutIds.newId() as String
                }
                else -> {
                    return ShortcutIds.newId() as String
                }
            }
            return Unit
        }
    }
