/*
 * Takes the current value as p1 and returns an updated result, choosing the case by kind; the
 * target and flag are fixed when the object is built. The cases cover an app icon override, a
 * browse selection, a saved smart rule, an auto rule's flag, a set of record kinds, and the recent
 * workspaces. Most cases return a changed copy of p1. Case 2 instead passes the new rule list to
 * the editor and returns Unit. The two constructors set the same three fields and differ only in
 * argument order.
 */
package app.ui

import app.browse.BrowseState
import app.company.AutoRule
import app.company.CompanySelection
import app.rules.SmartRule
import app.menu.AppEntry
import app.menu.LauncherConfig
import app.odoo.sync.ContextSettings
import app.odoo.sync.RecordKind
import app.shortcut2.Workspace
import app.shortcut2.WorkspaceState
import app.ui.AssistSettingsPage as RuleEditor

class IconOverrides : (Any?) -> Any? {
    val kind: Int
    val target: Any?
    val flag: Boolean

    constructor(target: Any?, flag: Boolean, kind: Int) {
        this.kind = kind
        this.target = target
        this.flag = flag
    }

    constructor(flag: Boolean, target: Any?, kind: Int) {
        this.kind = kind
        this.flag = flag
        this.target = target
    }

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                val entry = target as AppEntry
                val config = p1 as LauncherConfig
                // Adds or replaces the entry's id in the overrides map, with flag as its value.
                config.copy(iconOverrides = config.iconOverrides + (entry.id to flag))
            }
            1 -> {
                val batch = target as SelectionBatch
                val cur = p1 as BrowseState
                val selection = cur.selection
                // flag true adds the batch items and flag false removes them. distinct drops the
                // duplicates that appear when already selected items are added again.
                val list = if (flag) selection.items + batch.items else selection.items - batch.items
                cur.copy(selection = selection.copy(items = list.distinct()))
            }
            2 -> {
                val editor = target as RuleEditor
                val saved = p1 as SmartRule
                val id = saved.id
                val rules = editor.rules as List<SmartRule>
                // A new rule is appended; an existing one is replaced in place.
                val list = if (flag && rules.none { it.id == id }) {
                    rules + saved
                } else {
                    rules.map { if (it.id == id) saved else it }
                }
                editor.update("Saved \"" + saved.name + "\".", list)
                Unit
            }
            3 -> {
                val rule = target as AutoRule
                val s = p1 as CompanySelection
                val list = s.rules.map {
                    // Rebuilds the matching rule with flag as its last constructor argument and
                    // keeps its other fields.
                    if (it.id == rule.id) AutoRule(it.id, it.kind, it.match, it.priority, flag) else it
                }
                s.copy(rules = list)
            }
            4 -> {
                val recordKind = target as RecordKind
                val settings = p1 as ContextSettings
                val kinds = settings.kinds
                // flag true adds the record kind to the set and false removes it.
                settings.copy(kinds = if (flag) kinds + recordKind else kinds - recordKind)
            }
            else -> {
                val workspace = (target as WorkspacePicker).current as Workspace
                val st = p1 as WorkspaceState
                // With flag true and 8 recents, drop(1) leaves 7 before withWorkspace adds this
                // one. With flag false, the list is not trimmed. The query is then cleared and the
                // workspace selected.
                val recent = st.recent
                // Keeps the list short by dropping the oldest entry before adding a new one.
                (if (flag && recent.size >= 8) st.copy(recent = recent.drop(1)) else st)
                    .withWorkspace(workspace)
                    .copy(selectedId = workspace.id, query = "")
            }
        }
    }
}
