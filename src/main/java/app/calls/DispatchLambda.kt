package app.calls

import app.activity3.Activity2
import app.menu2.MenuSnapshot
import app.settings2.ShortcutRepository
import app.share.ShareTarget
import app.ui.ActivityListBuilder
import com.synoria.capture.service.OverlayService
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Callbacks shared by several screens; [kind] selects which one runs (8: a rescheduled activity, 13: shared text to the overlay, 16: the menu listener). */
@Suppress("UNCHECKED_CAST")
class DispatchLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Each kind reads first, second, third and arg as fixed types; a wrong type throws
     * ClassCastException.
     */
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            8 -> {
                val drag = first as ActivityListBuilder
                val date = second as LocalDate
                val task = third as Activity2
                drag.busy = false
                // The plan loads again, so the task shows under its new date.
                drag.environment.load(true) { drag.environment.poller?.run() }
                drag.selectedId = 0
                drag.action = ""
                drag.environment.host.showMessage(
                    "Moved to " + date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)) + ".", null,
                )
                Unit
            }
            13 -> {
                val title = first as String
                val text = second as String
                val target = third as ShareTarget
                val service = arg as OverlayService
                service.showShared(title, null, text, target.kind)
                Unit
            }
            // CaptureHub's menu listener: a new menu snapshot replaces the shortcut repository's
            // copy of the catalog and what it resolved from the old one, then its listeners hear
            // of it.
            16 -> {
                val repository = first as ShortcutRepository
                repository.modelCatalog = arg as MenuSnapshot
                repository.modelCache.clear()
                repository.notifyListeners()
                Unit
            }
            // DispatchLambda2 holds the kinds no caller builds.
            else -> Unit
        }
    }
}
