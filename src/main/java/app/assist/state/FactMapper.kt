/*
 * Acts as many unrelated one-argument functions, picked by `which`: field extractors, formatters,
 * a CSV cell escaper, and lookups of contacts, phones and SIM state. Each branch casts its
 * argument to the type it expects, so a wrong argument throws ClassCastException. Failed lookups
 * yield null, false or an empty list.
 */
package app.assist.state

import android.content.Intent
import app.calls.SimSupport
import app.capture.model.SessionManager
import app.company.CompanyContext
import app.dispatch.AppServices
import app.health.FolderHealth
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxActivity
import app.odoo.sync.KindInfo
import app.odoo.sync.RecordKind
import app.odoo.sync.findSingleMatch
import app.text.TextCleaner as ScreenText
import app.text.TextFormat
import com.synoria.capture.assist.AssistParser.Item as TextNode
import com.synoria.capture.service.OverlayService
import org.json.JSONObject

/** One-argument functions shared across the app, chosen by [which]. */
class FactMapper(val which: Int) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? = when (which) {
        0 -> "+" + (arg as MatchResult).groupValues[1]
        1 -> (arg as Candidate).record.id
        // Negating the score makes an ascending order on this key put the highest score first.
        2 -> -(arg as Candidate).score
        3 -> (arg as RankedEntry).rank
        4 -> (arg as RankedEntry).order
        5 -> (arg as RankedEntry).rank
        6 -> (arg as RankedEntry).order
        7 -> (arg as TextNode).top
        8 -> (arg as TextNode).left
        9 -> (arg as TextNode).top
        10 -> (arg as TextNode).left
        11 -> ScreenText.clean(arg as String)
        12 -> (arg as TextNode).text
        13 -> OverlayService.fromIntent(arg as Intent)
        // Two lowercase hex digits per byte, with negative bytes read as unsigned: 10 gives "0a"
        // and -1 gives "ff".
        14 -> "%02x".format(arg as Byte)
        15 -> "${(arg as FolderHealth).label}: folder reachable"
        16 -> (arg as FolderHealth).label
        17 -> (arg as Triple<*, *, *>).third as CharSequence
        18 -> {
            var s = arg as String
            // Neutralise spreadsheet formulas, then quote cells that need it.
            if (s.isNotEmpty() && "=+-@\t\r".contains(s[0])) s = "'$s"
            if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                // Inner quotes are doubled, so a"b,c becomes "a""b,c".
                s = "\"" + s.replace("\"", "\"\"") + "\""
            }
            s
        }
        19 -> CompanyContext.apply(SessionManager.getStore().getClient(), arg as Int)
        20 -> (arg as Map.Entry<*, *>).let {
            TextFormat.labeled((it.value as Number).toDouble(), it.key as String)
        }
        21 -> (arg as CtxActivity).summary
        22 -> (arg as CtxActivity).deadline
        23 -> AppServices.lookup(arg as Int)
        24 -> {
            val name = arg as String
            // A failing lookup gives null instead of throwing.
            runCatching { ContextManager.idFor(name) }.getOrNull()
        }
        25 -> {
            val name = arg as String
            runCatching {
                findSingleMatch(ContextManager.findMatches(name, SessionManager.getStore().getClient()))
            }.getOrNull()
        }
        26 -> {
            val name = arg as String
            // One number per distinct last-10-digit tail.
            runCatching {
                ContextManager.findMatches(name, SessionManager.getStore().getClient())
                    .groupBy { phone -> phone.filter { c -> c.isDigit() }.takeLast(10) }
                    .values.map { it.first() }
            }.getOrDefault(emptyList())
        }
        27 -> {
            val slot = arg as Int
            // A missing provider or a thrown error both read as inactive.
            runCatching { SimSupport.provider?.isActive(slot) ?: false }.getOrDefault(false)
        }
        28 -> {
            val j = arg as JSONObject
            KindInfo(
                RecordKind.valueOf(j.getString("k")),
                j.optBoolean("a", true),
                j.optBoolean("m"),
                j.optString("r"),
            )
        }
        else -> (arg as String).substringAfter(": ").take(80)
    }
}
