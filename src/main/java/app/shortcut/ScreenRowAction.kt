package app.shortcut

import app.activity.sanitizeText
import app.menu2.CatalogApp
import app.settings2.CaptureHub
import app.shortcut2.RecordType
import app.ui.ActionDispatcher2
import app.ui3.LabeledEditField
import app.workspace.ImportResult

/**
 * The button and row actions of [SetupScreen], picked by [kind]: 0 adds the checked set-up as a
 * new work mode ([owner] is the ImportResult, [arg] the screen), 2 saves the renamed work mode
 * ([arg] is the name field), 7 adds a tool ([arg] a RecordType) through the screen's saver, and 8
 * adds an Odoo app ([arg] a CatalogApp) through the screen's dispatcher.
 */
class ScreenRowAction(private val owner: Any, private val kind: Int, private val arg: Any) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val screen = arg as SetupScreen
                val ws = (owner as ImportResult).workspace ?: return Unit
                // The imported work mode is added and made the active one.
                CaptureHub.session.updateState { it.withActive(ws).copy(activeId = ws.id) }
                screen.host.back()
                screen.showMessage("Added \"${ws.name}\"")
            }
            2 -> {
                val screen = owner as SetupScreen
                val id = screen.value as String
                // Sanitized and capped at 32 characters, as an imported name is; an empty name
                // keeps the old one.
                val name = sanitizeText((arg as LabeledEditField).edit.text.toString()).take(32)
                if (name.isNotEmpty()) {
                    CaptureHub.session.updateState { s -> s.copy(workspaces = s.workspaces.map { if (it.id == id) it.copy(name = name) else it }) }
                }
                screen.host.back()
            }
            7 -> {
                val screen = owner as SetupScreen
                @Suppress("UNCHECKED_CAST")
                (screen.value as ((Any?) -> Any?)?)?.invoke(arg as RecordType)
            }
            else -> {
                val screen = owner as SetupScreen
                val app = arg as CatalogApp
                (screen.extra as ActionDispatcher2?)?.invoke(app.name, app.menuId, app.actionId)
            }
        }
        return Unit
    }
}
