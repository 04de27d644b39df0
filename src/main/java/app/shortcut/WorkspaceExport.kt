package app.shortcut

import app.shortcut2.Workspace
import org.json.JSONArray
import org.json.JSONObject

/**
 * The set-up text ClipboardImportTask reads back: the work mode's name, roles, shortcuts (in
 * their stored form), home order, bubble count, find-first models and plan focus.
 */
fun exportWorkspace(ws: Workspace): String = JSONObject()
    .put("format", "oqc-workspace")
    .put("version", 1)
    .put("name", ws.name)
    .put("roles", JSONArray(ws.roles))
    .put("shortcuts", JSONArray(ws.shortcuts.map { it.toJson() }))
    .put("home", JSONArray(ws.homeOrder.map { it.code }))
    .put("bubbleCount", ws.bubbleCount)
    .put("findFirst", JSONArray(ws.findFirst))
    .put("planFocus", JSONArray(ws.planFocus))
    .toString()
