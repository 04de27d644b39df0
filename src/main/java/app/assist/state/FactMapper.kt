package app.assist.state

import android.content.Intent
import app.dispatch.AppServices
import app.odoo.sync.KindInfo
import app.odoo.sync.RecordKind
import com.synoria.capture.service.OverlayService
import org.json.JSONObject

/** One-argument functions shared across the app, chosen by [which]. */
class FactMapper(val which: Int) : (Any?) -> Any? {

    /**
     * Each branch casts its argument to the type that branch expects, so a mismatched argument
     * throws; any unlisted which falls to the last branch.
     */
    override fun invoke(arg: Any?): Any? = when (which) {
        0 -> "+" + (arg as MatchResult).groupValues[1]
        13 -> OverlayService.fromIntent(arg as Intent)
        // Negative bytes print as their unsigned value, so -1 gives "ff".
        14 -> "%02x".format(arg as Byte)
        17 -> (arg as Triple<*, *, *>).third as CharSequence
        18 -> {
            var s = arg as String
            // Neutralise spreadsheet formulas, then quote cells that need it.
            if (s.isNotEmpty() && "=+-@\t\r".contains(s[0])) s = "'$s"
            // The apostrophe is added before quoting, so a"=b stays intact: "=x,y" becomes "'=x,y"
            // wrapped in quotes, and inner quotes double.
            if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                s = "\"" + s.replace("\"", "\"\"") + "\""
            }
            s
        }
        23 -> AppServices.lookup(arg as Int)
        28 -> {
            val j = arg as JSONObject
            // A missing "k" or an unknown kind name throws; "a" defaults to true, "m" to false.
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
