package app.calls

import app.capture.model.OdooConnectionManager
import app.capture.model.SessionManager
import app.company.CompanyRefresher
import app.menu2.SessionVersion
import app.settings2.CaptureHub
import app.ui.MappingFunction
import app.ui.TaskReminderSection
import app.media.UiHelpers
import com.synoria.capture.service.OverlayService
import kotlin.jvm.internal.FunctionReferenceImpl
import overlay.ContextToolbarOverlay

/**
 * Function reference whose body is chosen by caseIndex. Each case casts receiver to the type it
 * needs.
 */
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
                    // Half the screen height, floored at the converted 160. Example: an 800 px
                    // screen gives 400, and a converted value of 480 raises it to 480.
                    val half = (ctx.resources.displayMetrics.heightPixels * 0.5f).toInt()
                    val minUseful = UiHelpers.toPx(ctx, 1, 160f).toInt()
                    return if (half < minUseful) minUseful else half
                }
                1 -> {
                    (receiver as OverlayService).onPlusLongPressed()
                    return Unit
                }
                3 -> {
                    (receiver as TaskReminderSection).presenter.openApp(MappingFunction(14))
                    return Unit
                }
                4 -> {
                    val overlay = receiver as ContextToolbarOverlay
                    val b = overlay.computeBounds()
                    val screenHeight = b.bottom - b.top
                    // A negative height from inverted bounds is clamped to 0.
                    val safeHeight = if (screenHeight < 0) 0 else screenHeight
                    val openCap = UiHelpers.toPx(overlay.getThemedContext(), 1, 220f).toInt()
                    val openTarget = (safeHeight * 0.45f).toInt()
                    // Targets 45% of the height, at least the converted 220, and never more than
                    // the height. Example: height 1000 with cap 600 gives 600; height 500 gives
                    // 500.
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
                    // Any failure reading server info returns SessionVersion.EMPTY.
                    return runCatching {
                        val versionInfo = SessionManager.fallbackInstance.getState().sessionInfo()
                        SessionVersion(versionInfo.serverMajor, versionInfo.serverVersion)
                    }.getOrDefault(SessionVersion.EMPTY)
                }
            }
            // Case 2 (its EvenOddCounter, LanguageSync and LogHelper's cache constructor exist
            // nowhere) and cases 9 and above (CompactSizeProvider.valueSource exists nowhere) stand in
            // DispatchReference2.
            return Unit
        }
    }
