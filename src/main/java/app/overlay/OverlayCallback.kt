/*
 * One two-argument callback whose kind picks its behaviour, casting owner and arg to what that
 * kind needs and reading p1 and p2 when invoked. Kinds 0 and 1 forward a captured bitmap or error
 * to OverlayService. Kind 2 fills a help label with a report of how the menu snapshot matched
 * known apps and shortcut targets. Kind 3 starts a form job, kind 4 switches a search page's
 * scope, and any other kind dismisses a panel before passing a picked record and mode on.
 */
package app.overlay

import android.graphics.Bitmap
import android.widget.TextView
import overlay.BoundMode
import com.synoria.capture.service.OverlayService
import kotlinx.coroutines.launch
import app.menu.ItemList
import app.menu.MenuBuilder
import app.menu.MenuRecord
import app.odoo.sync.CtxRecord
import app.ui.AppNavigator as ActivityHost
import app.ui.BridgeFunction
import app.ui.CaptureFormPanel
import ui.FormJob
import app.ui.FormWidget
import app.ui.HelpScreen
import app.ui.SearchPage
import app.ui3.PanelDismisser
import kotlin.jvm.internal.Ref

class OverlayCallback(
    val owner: Any?,
    val kind: Int,
    val arg: Any?,
) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            // Passes the bitmap or error, with the three-argument callback, to
            // finishProjectionCapture and returns whatever it returns.
            0 -> {
                val err = p2 as String?
                return OverlayService.finishProjectionCapture(
                    owner as OverlayService,
                    arg as (Any?, Any?, Any?) -> Any?,
                    p1 as Bitmap?,
                    err
                )
            }

            // Same shape as kind 0, but finishes a one-shot capture for the given form panel.
            1 -> {
                val err = p2 as String?
                val shot = p1 as Bitmap?
                return OverlayService.finishOneShotCapture(
                    owner as OverlayService,
                    arg as CaptureFormPanel,
                    shot,
                    err
                )
            }

            2 -> {
                val label = owner as TextView
                val act = arg as HelpScreen
                val data = p1 as ItemList?
                val err = p2 as String?
                if (data == null) {
                    label.text = err ?: "Failed."
                    label.setTextColor(act.kit.theme.error)
                } else {
                    // Without a menu snapshot, the label is left untouched.
                    val nav = (act.act as ActivityHost).store().menuSnapshot() ?: return Unit
                    // The !! throws if matchMenuData yields null for this snapshot.
                    val menu = MenuBuilder.matchMenuData(nav)!!
                    val built = MenuRecord.items.filter { it.key in menu.cache }
                    val apps = built.map { "${it.name} = ${menu.cache[it.key]!!.menu.name} (${menu.cache[it.key]!!.detail})" }
                    val missing = MenuRecord.items.filter { it.key !in menu.cache }.map { app ->
                        // null when the installed modules could not be read
                        val installed = menu.view?.let { view ->
                            val ids = listOf(app.module) + app.extraModules
                            // An app counts as installed if its main module or any of its extra
                            // modules appears in the view.
                            ids.any { it in view }
                        }
                        // The checks run in order: a confirmed absence wins, then apps with no
                        // menu ids, then installed-but-hidden apps. For example, installed == null
                        // with menu ids present gives "not on your Odoo menu".
                        app.name to when {
                            installed == false -> "not installed"
                            app.menuIds.isEmpty() -> if (installed == true) "installed (no menu of its own)" else "unknown"
                            installed == true -> "installed, but its menu is not visible to your user"
                            else -> "not on your Odoo menu"
                        }
                    }
                    // Each section lands in at most one bucket, tested in order: a live menu xml
                    // id, then a verified action xml id, then a target with no route that is not a
                    // form on a model, which counts as falling back to the app.
                    val (deepShortcuts, leafShortcuts, starterOnly) = MenuRecord.sectionDefs.fold(Triple(0, 0, 0)) { (d, l, s), sec ->
                        val menuXmlId = sec.target.menuXmlId
                        val actionXmlId = sec.target.actionXmlId
                        when {
                            menuXmlId != null && menu.liveMenus.containsKey(menuXmlId) -> Triple(d + 1, l, s)
                            actionXmlId != null && menu.verifiedIds?.contains(actionXmlId) == true -> Triple(d, l + 1, s)
                            (sec.target.model == null || sec.target.viewMode != "form") && sec.target.route == null ->
                                Triple(d, l, s + 1)
                            else -> Triple(d, l, s)
                        }
                    }
                    val customNames = menu.model.map { it.second.name }
                    val live = menu.view != null
                    // Fallbacks are reported only when verifiedIds could be read; otherwise 0 is
                    // shown.
                    val fallbacks = if (menu.verifiedIds != null) starterOnly else 0
                    label.setTextColor(act.kit.theme.text)
                    val statusLines = buildString {
                        append("${data.count} menus read (${nav.label}); ${apps.size} match standard apps, ${customNames.size} are custom.\n")
                        if (customNames.isNotEmpty()) append("Custom: " + customNames.joinToString() + "\n")
                        append("Quick links: $deepShortcuts from live menus, $leafShortcuts verified, $fallbacks falling back to the app.\n")
                        if (!live) append("Installed modules could not be checked.\n")
                        // At most 15 missing apps are listed; with 18 missing, a last line reads
                        // "… 3 more".
                        val notApp = missing.take(15).joinToString("\n") { "${it.first} — ${it.second}" }
                        val more = if (missing.size > 15) "\n  … ${missing.size - 15} more" else ""
                        append("Not found:\n$notApp$more")
                    }
                    label.text = statusLines
                }
                return Unit
            }

            // Here p1 is a name and p2 the completion callback; they are handed to a kind 4
            // FormJob launched in the form's scope.
            3 -> {
                val form = owner as FormWidget
                val key = arg as String
                val name = p1 as String
                val done = p2 as (Any?, Any?) -> Any?
                form.scope.launch(block = FormJob(form, key, name, done, null, 4))
                return Unit
            }

            4 -> {
                val menu = owner as SearchPage
                val pop = arg as Array<PanelDismisser?>
                // p2 indexes scopeOptions, and the first value of that entry becomes the scope.
                // The popup in slot 0 is then dismissed if it is set.
                menu.setScope(menu.scopeOptions[p2 as Int].first)
                pop[0]?.dismiss()
                return Unit
            }

            else -> {
                // The panel is dismissed before onPick runs with the record and mode.
                val mode = p2 as BoundMode
                val rec = p1 as CtxRecord
                val panel = owner as Ref.ObjectRef<PanelDismisser?>
                val onPick = arg as BridgeFunction
                panel.element?.dismiss()
                onPick(rec, mode)
                return Unit
            }
        }
    }
}
