/*
 * Maps an integer id to one of many unrelated one-argument behaviours, each chosen by the `when`
 * on `id` and each casting `p1` to the type it expects, so passing the wrong type throws
 * ClassCastException. The branches cover a no-op, outbox flushing on reconnect, cleanup of
 * abandoned drafts and attachments, a sent-entry notification, a settings lookup, overlay screen
 * switches, regex replacement helpers for scrubbing and normalising phone numbers and emails, and
 * `CompanySelection` copies. Only the `AppContainer`, `AttachVault` and settings singletons are
 * shared between branches.
 */
package outbox

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.address.LeadExtractor
import app.address.TextLine
import app.capture.actions.ActionLauncher
import app.capture.model.Mode
import app.company.CompanySelection
import app.form.AppSettings
import app.media.AttachVault
import app.overlay.OverlayTask
import app.ui.AppsPage
import app.ui.LeadQueuePage
import app.util.CanonicalFormatter
import com.synoria.capture.service.OverlayService
import java.util.regex.Pattern

/** LambdaDispatcher
 *  Single-argument function object whose behaviour is selected by [id].
 */
class LambdaDispatcher(val id: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (id) {
            0 -> {
                return Unit
            }
            1 -> {
                return CanonicalFormatter.valueToString(p1) ?: ""
            }
            2 -> {
                val mode: Mode = p1 as Mode
                // Only the CONNECTED mode starts a flush; `flush` itself still checks the login
                // state before starting the worker.
                if (mode == Mode.CONNECTED) OutboxFlusher.flush(AppContainer.outboxSettings)
                return Unit
            }
            3 -> {
                val corpse: BgCleanup = p1 as BgCleanup
                val appCtx = AppContainer.appContext
                val draftId: String = corpse.draftId
                val sessionKey: String = corpse.sessionKey
                // Each step is wrapped in `runCatching`, so a failing delete never stops the
                // remaining cleanup; the auto-draft keyed by session is always attempted.
                runCatching { AppContainer.repository.deleteAutoDraft(sessionKey) }
                // draft/session
                if (draftId.isNotEmpty()) runCatching { AppContainer.repository.deleteDraft(draftId) }
                // queued plan
                corpse.queueEntry?.let { runCatching { AppContainer.queuePlans.remove(it) } }
                // attachment objects
                runCatching {
                    // The vault is initialised with the app context before deleting, which allows
                    // this to run before anything else has set it up.
                    AttachVault.init(appCtx)
                    AttachVault.delete(sessionKey)
                }
                return Unit
            }
            4 -> {
                val head: OutboxEntry = p1 as OutboxEntry
                // Background entries produce no notification.
                if (head.background) return Unit
                val context: Context = AppContainer.appContext
                // From API 33 posting needs the POST_NOTIFICATIONS runtime permission; without it
                // the branch returns quietly.
                if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return Unit
                val nm = context.getSystemService(NotificationManager::class.java) ?: return Unit
                // Creating a channel that already exists does not reset the user's settings for
                // it, so calling this on every notification is harmless.
                nm.createNotificationChannel(NotificationChannel("oqc_outbox", "Saved after reconnecting", NotificationManager.IMPORTANCE_DEFAULT))
                val b = NotificationCompat.Builder(context, "oqc_outbox")
                b.setSmallIcon(android.R.drawable.stat_sys_upload_done)
                b.setContentTitle("Saved to Odoo")
                val hdr = head.resolveType()
                // "label: title" (or the label alone when there is no title) is capped at 100 characters.
                val msg = (if (head.title == null) "${hdr.label}" else "${hdr.label}: ${head.title}").take(100)
                b.setContentText(msg)
                b.setAutoCancel(true)
                // The id is the hash of a tag built from the entry id, so a second notice for the
                // same entry replaces the first; two different entry ids can still hash alike.
                nm.notify("oqc_out_${head.id}".hashCode(), b.build())
                return Unit
            }
            5 -> {
                val dead: String = p1 as String
                AttachVault.init(AppContainer.appContext)
                AttachVault.delete(dead)
                return Unit
            }
            6 -> {
                val fence: String = p1 as String
                // Any exception in reading settings yields true; the key is the text before the
                // first '#', or the whole string if there is none, e.g. "abc#2" gives "abc".
                return runCatching {
                    val p = AppSettings.settings
                    val lead: String = fence.substringBefore('#')
                    p.lookup(lead)
                }.getOrDefault(true)
            }
            7 -> {
                val compact: OverlayService = p1 as OverlayService
                compact.showScreen(AppsPage())
                return Unit
            }
            8 -> {
                val compact: OverlayService = p1 as OverlayService
                compact.showScreen(LeadQueuePage())
                return Unit
            }
            9 -> {
                val compact: OverlayService = p1 as OverlayService
                // The overlay task runs on the main handler after a 450 ms delay rather than at
                // once.
                ActionLauncher.mainHandler.postDelayed(OverlayTask(compact, 5), 450L)
                return Unit
            }
            10 -> {
                val keyword: MatchResult = p1 as MatchResult
                // Replacing a match with the same number of spaces keeps the text length and every
                // later offset unchanged.
                return " ".repeat(keyword.value.length)
            }
            11 -> {
                val keyword: MatchResult = p1 as MatchResult
                return " ".repeat(keyword.value.length)
            }
            12 -> {
                val keyword: String = p1 as String
                // Quoting makes the keyword match literally, even when it contains regex
                // metacharacters.
                return Pattern.quote(keyword)
            }
            13 -> {
                val keyword: String = p1 as String
                // Matches the keyword either as given or upper-cased, e.g. "ltd" matches "ltd" or
                // "LTD", but not "Ltd".
                return "${Pattern.quote(keyword)}|${Pattern.quote(keyword.uppercase())}"
            }
            14 -> {
                val keyword: MatchResult = p1 as MatchResult
                // Strips the listed punctuation from both ends only, e.g. "Inc.," becomes "Inc".
                return keyword.value.trim('.', ',', ';', ':', '!', '?')
            }
            15 -> {
                val keyword: MatchResult = p1 as MatchResult
                return keyword.value.trim('.', ',', ';', ':', '!', '?')
            }
            16 -> {
                val keyword: MatchResult = p1 as MatchResult
                // Strips leading and trailing dots and hyphens, then lower-cases, e.g. "-Foo."
                // becomes "foo".
                return keyword.value.trim('.', '-').lowercase()
            }
            17 -> {
                val u: String = p1 as String
                val ext: String = u.substringAfterLast('.')
                return ext !in LeadExtractor.imageExtensions && !u.contains(Regex("@\\d+x\\."))
            }
            18 -> {
                val keyword: MatchResult = p1 as MatchResult
                // Keeps only the first character of the match, followed by a U+0001 control
                // character.
                return "${keyword.value.take(1)}\u0001"
            }
            19 -> {
                val keyword: MatchResult = p1 as MatchResult
                return "${keyword.value.take(1)}\u0001"
            }
            20 -> {
                val keyword: MatchResult = p1 as MatchResult
                return "${keyword.value.take(1)}\u0001"
            }
            21 -> {
                val keyword: MatchResult = p1 as MatchResult
                val keyword2: MatchResult = keyword
                val g1: String = keyword2.groupValues[1]
                val g2: String = keyword2.groupValues[2]
                val g3: String = keyword2.groupValues[3]
                val g4: String = keyword2.groupValues[4]
                val ext: String? = g4.takeIf { it.isNotEmpty() }
                return if (ext != null) {
                    val keyword3: String = ext
                    "${g1}@${g2}.${g3}.${keyword3}"
                } else {
                    "${g1}@${g2}.${g3}"
                }
            }
            22 -> {
                val keyword: TextLine = p1 as TextLine
                return keyword.text
            }
            23 -> {
                val keyword: MatchResult = p1 as MatchResult
                val stuff: String = keyword.groupValues[1]
                val sb = StringBuilder()
                for (ch in stuff) if (ch.isDigit()) sb.append(ch)
                // For example, "919876543210" has 12 digits starting with 91, so it becomes "+91
                // 98765 43210"; "4412345678" becomes "+4412345678"; and "0000000000" gives null.
                val num: String = sb.toString()
                // Reject lengths outside 10..15 and runs of one repeated digit.
                return if (num.length !in 10..15 || num.toSet().size == 1) null
                else if (num.length == 12 && num.startsWith("91")) "+91 ${num.substring(2, 7)} ${num.substring(7)}" else "+$num"
            }
            24 -> {
                val keyword: MatchResult = p1 as MatchResult
                val tok: String = keyword.value
                // For example, "555-O123-4567" has 10 digits and 1 confusable character, and since
                // 1 ≤ 10/3, it becomes "555-0123-4567"; tokens with fewer than 7 digits are
                // returned unchanged.
                val digits = tok.count {it.isDigit() }
                // Fix letters misread for digits, unless they make up too much of the token.
                return if (digits < 7) tok else if (tok.none{  "OolI|".contains(it) } ||
                    tok.count { "OolI|".contains(it) } > digits / 3) tok
                else tok.map { c -> when (c) {'o', 'O' -> '0'; 'I', 'l', '|' -> '1'; else -> c}}.joinToString("")
            }
            25 -> {
                val keyword: MatchResult = p1 as MatchResult
                return " ".repeat(keyword.value.length)
            }
            26 -> {
                val l = p1 as CompanySelection
                // Only the search ids and the across flag are reset; `copy` keeps every other
                // field.
                return l.copy(searchIds = null, searchAcross = false)
            }
            27 -> {
                val l = p1 as CompanySelection
                return l.copy(dayIds = null)
            }
            28 -> {
                val keyword: MatchResult = p1 as MatchResult
                return keyword.value
            }
            else -> {
                // Every id not handled above, including negative ones, lands here.
                val x = p1 as CompanySelection
                return x.copy(firstUseDone = true)
            }
        }
    }
}
