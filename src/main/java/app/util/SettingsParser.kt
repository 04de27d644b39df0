package app.util

import app.odoo.sync.ContextSettings
import app.odoo.sync.DisplayMode
import app.odoo.sync.PopupContent
import app.odoo.sync.RailItemKind
import app.odoo.sync.RailSide
import app.odoo.sync.RecordKind
import org.json.JSONArray
import org.json.JSONObject

object SettingsParser {

    /**
     * Reads the flat settings JSON. Each missing field falls back to the
     * ContextSettings default, and the result is normalized.
     */
    fun parseSettings(obj: JSONObject?): ContextSettings {
        // A null object yields plain defaults without the normalized() pass applied below.
        if (obj == null) return ContextSettings()
        val d = ContextSettings() // baseline fallback per key
        val on = obj.optBoolean("on", true)
        val auto = obj.optString("auto")
        // A missing or unknown key falls back to MATCHES, not to the default in d.
        val autoMode = DisplayMode.entries.find { it.key == auto } ?: DisplayMode.MATCHES
        val collapse = obj.optInt("collapse", d.collapseSec)
        val empty = obj.optBoolean("empty", d.showEmptyTypes)
        val strip = obj.optBoolean("strip", d.popupStrip)
        // Unknown kind names are dropped. An empty array gives an empty set, while a missing key
        // keeps d.kinds.
        val kinds = parseStringList("kinds", obj)?.mapNotNull {
            runCatching { RecordKind.valueOf(it) }.getOrNull()
        }?.toSet() ?: d.kinds
        // A missing key gives an empty list rather than a default.
        val own = parseStringList("own", obj) ?: listOf<String>()
        val ownMail = parseStringList("ownMail", obj) ?: listOf<String>()
        // `rail` is only honoured when `rail10` is set; otherwise the rail stays on.
        val railEnabled = if (obj.optBoolean("rail10", false)) obj.optBoolean("rail", true) else true
        // valueOf throws on an empty or unknown name, so either case falls back to d.railSide.
        val railSide = runCatching {
            RailSide.valueOf(obj.optString("side"))
        }.getOrDefault(d.railSide)
        val railY = obj.optDouble("railY", d.railY.toDouble()).toFloat()
        // Unknown item ids are skipped; two entries are carried over to their replacements.
        val items = parseStringList("items", obj)?.mapNotNull { raw ->
            val id = PopupContent.entries.find { it.id == raw }
            // Matching is by enum position, so reordering PopupContent changes which entries are
            // replaced.
            when (id?.ordinal) {
                2 -> PopupContent.EXISTING
                6 -> PopupContent.NEW
                else -> id
            }
        } ?: d.railItems
        val panelY = obj.optInt("panelY", 0)
        val manual = obj.optBoolean("manual", false)
        // Unknown icon names are dropped; a missing key keeps d.captureRailItems.
        val capture = parseStringList("capture", obj)?.mapNotNull {
            runCatching { RailItemKind.valueOf(it) }.getOrNull()
        } ?: d.captureRailItems
        return ContextSettings(
            enabled = on,
            autoShow = autoMode,
            collapseSec = collapse,
            showEmptyTypes = empty,
            popupStrip = strip,
            kinds = kinds,
            ownNumbers = own,
            ownEmails = ownMail,
            railOn = railEnabled,
            railSide = railSide,
            railY = railY,
            railItems = items,
            panelY = panelY,
            manualEntry = manual,
            captureRailItems = capture
        ).normalized()
    }

    fun parseStringList(key: String, obj: JSONObject): ArrayList<String>? {
        val arr: JSONArray = obj.optJSONArray(key) ?: return null
        // Every element is read as a string, so non-string entries keep their string form.
        return ArrayList((0 until arr.length()).map { arr.optString(it) })
    }
}
