/*
 * A single function object whose kind picks one small conversion of its argument. The kinds cover
 * sort keys for records, matches, number entries and spans; labels and text clean-ups; and side
 * effects (sleeping, queuing a lambda on CallOverlayManager.executor, storing a preference) that
 * return Unit. The argument is cast to the type each kind expects, so a mismatched argument throws
 * ClassCastException. Any kind outside 0–28 falls to the last branch.
 */
package app.calls

import android.Manifest
import app.assist.state.NumberEntry
import app.assist.state.TextNormalizer
import app.assist.state.TextSpan
import app.capture.model.OdooClient
import app.company.CompanyContext
import app.media.AttachVault
import app.media.UiHelpers
import app.odoo.sync.CtxRecord
import app.odoo.sync.RecordKind
import com.synoria.capture.assist.TextHelpers
import java.util.Locale
import java.util.regex.Pattern
import odoo.ActivityItem

class PropertyMapper(val kind: Int) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        val trimmed: String
        when (kind) {
            // Leads map to 0 and every other kind to 1, so leads sort first in ascending order.
            0 -> return if ((p1 as CtxRecord).kind == RecordKind.LEAD) 0 else 1
            // Negated, so ascending order puts the highest priority first.
            1 -> return -(p1 as CtxRecord).priority

            2 -> return CompanyContext.getCompanyName((p1 as Int))
            3 -> {
                Thread.sleep(p1 as Long)
            }

            4 -> {
                p1 as String
            }

            5 -> CallOverlayManager.executor.execute(ActionRunnable((p1 as () -> Unit), 1))
            6 -> return if ((p1 as String) == Manifest.permission.READ_PHONE_STATE) "phone state" else "call log"
            7 -> CallOverlayManager.executor.execute(ActionRunnable((p1 as () -> Unit), 0))

            8 -> {
                val settings = p1 as CallSettings
                return settings.copy(matchContacts = true)

            }

            9 -> {
                Thread.sleep(p1 as Long)
            }

            10 -> {
                val r = p1 as LookupMatch
                // Ranks an open lead 0, then contact 1, closed lead 2, applicant 3, ticket 4, and
                // anything else 5.
                return if (r.kind != ResultKind.LEAD || !r.open) {
                    when (r.kind) {
                        ResultKind.CONTACT -> 1
                        ResultKind.LEAD -> 2
                        ResultKind.APPLICANT -> 3
                        ResultKind.TICKET -> 4
                        else -> 5
                    }
                } else {
                    0
                }
            }

            11 -> {
                return if ((p1 as LookupMatch).viaContact) 1 else 0
            }

            12 -> {
                val client = p1 as OdooClient
                return OdooModelSource(client, false)
            }

            13 -> {
                AttachVault.prefs.putBoolean("allow_audio", p1 as Boolean)
            }

            14 -> {
                val r = p1 as LookupMatch
                return TextHelpers.concatThreePlain(r.kind.label, " ", r.name)

            }

            17 -> {
                val entry = p1 as Map.Entry<*, *>
                val key = (entry.key as ResultKind)
                val group = (entry.value as List<*>)
                // A group of 3 under a label "Contact" gives "3 contacts"; a group of 1 gives "1
                // contact".
                return group.size.toString() + " " + key.label.lowercase(Locale.ROOT) + (if (group.size > 1) "s" else "")
            }


            18 -> return TextNormalizer.normalizeHost(
                (p1 as String).removePrefix("https://").removePrefix("http://").removePrefix("www.")
                    .substringBefore('/')
            )

            19 -> {
                trimmed = UiHelpers.trimmedValue(p1 as String, "it", p1 as String)
                return trimmed.lowercase(Locale.ROOT)
            }

            20 -> return "+" + (p1 as MatchResult).groupValues[1]
            // The match becomes spaces of equal length, so offsets in the rest of the text stay
            // valid.
            21 -> return " ".repeat((p1 as MatchResult).value.length)
            22 -> return " ".repeat((p1 as MatchResult).value.length)
            23 -> return (p1 as NumberEntry).label
            24 -> return -(p1 as NumberEntry).occurrences
            25 -> {
                // Runs of two or more spaces or tabs become one space, then the ends are trimmed.
                val compile = Pattern.compile("[ \\t]{2,}")
                trimmed = compile.matcher((p1 as String)).replaceAll(" ")
                return trimmed.trim()
            }

            // Non-overdue items give true, so in ascending order overdue items come first.
            15 -> return !(p1 as ActivityItem).overdue
            16 -> return (p1 as ActivityItem).dueText
            26 -> return (p1 as TextSpan).end
            27 -> return (p1 as TextSpan).start
            28 -> {
                val span = (p1 as Pair<*, *>).second as TextSpan
                // For example, start 10, text length 30, end 25 and count 2 give (40 - 25) / 2 =
                // 7. max keeps a count of 0 from dividing by zero.
                return (span.outerEnd - span.end) / Math.max(1, span.count)
            }
            else -> return -((p1 as Pair<*, *>).second as TextSpan).end
        }
        return Unit
    }
}

/** Where the span's whole text ends: its start plus the text's length. */
internal val TextSpan.outerEnd: Int get() = start + text.length
