package app.assist.state

import android.content.Context
import app.home.ScreenCallbacks
import com.synoria.capture.assist.AssistResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory summary of the most recent screen capture: which app and screen were read, how many
 * numbers were found (the first one masked) and the name's length; never the full number or the name.
 */
object CaptureLog {
    /** The app's context, set by App.onCreate. */
    @Volatile var contextProvider: (() -> Context)? = null

    /**
     * Each capture replaces the whole snapshot, so a reader never sees fields from two captures
     * mixed.
     */
    @Volatile private var snapshot = Snapshot()

    /** The latest capture; its `at` is 0 while nothing was captured since the app started. */
    val lastCapture: Snapshot get() = snapshot

    /** Receives the report after every capture; may be null. */
    @Volatile var sink: ScreenCallbacks? = null

    /** Record one capture; null stands for typed or shared text. */
    fun record(result: AssistResult?) {
        val now = System.currentTimeMillis()
        // For typed or shared text, all other fields keep their Snapshot defaults.
        if (result == null) {
            snapshot = Snapshot(at = now, path = "typed or shared text (no Assistant capture)")
            publish()
            return
        }
        val parsed = result.parsed
        val facts = parsed?.facts
        val best = facts?.phones?.firstOrNull()
        snapshot = Snapshot(
            at = now,
            path = "Assistant",
            result = result.kind.name,                                   // the AssistResult kind
            nodes = parsed?.itemCount ?: 0,                        // 0 = the Assistant gave no text nodes
            lines = parsed?.lines?.size ?: 0,
            shot = result.screenshot != null,                             // presence only, never the pixels
            app = facts?.app?.name ?: if (result.appLabel.isNotBlank()) "other app" else "unknown",
            screen = facts?.kind?.name ?: "none",
            chatUnverified = facts?.chatUnverified == true,
            phoneRule = best?.label.orEmpty(),
            phoneLast4 = last4(best?.number),                // masked, never the full number
            phones = facts?.phones?.size ?: 0,
            nameRule = when {
                // Order matters: a blank name gives an empty rule before the screen kind is
                // checked, and profile screens rank above an unverified chat header.
                facts?.name.isNullOrBlank() -> ""
                (facts?.kind == ContactKind.WA_CONTACT_INFO || facts?.kind == ContactKind.WA_BUSINESS_PROFILE) -> "profile screen"
                facts?.chatUnverified == true -> "chat header (not trusted)"
                else -> "screen"
            },
            nameLen = facts?.name?.length ?: 0,                          // the name's length, never the name
        )
        publish()
    }

    /** The ASCII digits of [number] with all but the last two masked as '*'; "none" when there are no digits. */
    private fun last4(number: String?): String {
        // Only ASCII digits count: "+49 170 1234567" gives twelve digits and becomes
        // "**********67".
        val digits = (number ?: "").filter { it in '0'..'9' }
        if (digits.isEmpty()) return "none"
        // Two digits or fewer are shown unmasked.
        return if (digits.length <= 2) digits else "*".repeat(digits.length - 2) + digits.takeLast(2)
    }

    private fun publish() {
        // A throwing or null sink never stops a capture from being recorded.
        runCatching { sink?.invoke(buildReport()) }
    }

    /** Plain-text report of the latest capture. */
    fun buildReport(): String {
        // Read once into a local so the whole report comes from a single snapshot even if a
        // capture lands meanwhile.
        val s = snapshot
        // An `at` of 0 is treated as no capture since the app started.
        if (s.at == 0L) return "No capture yet since the app started."
        val out = StringBuilder()
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; uses the
        // device's default time zone.
        val timeText = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(s.at))
        out.appendField("when", timeText)
        out.appendField("source", s.path + if (s.result.isNotEmpty()) " / result ${s.result.lowercase()}" else "")
        // Only Assistant captures report these fields; typed text skips them.
        if (s.path == "Assistant") {
            out.appendField("assistant text nodes", "${s.nodes} (positioned lines ${s.lines})")
            out.appendField("screenshot received", if (s.shot) "yes" else "no")
            out.appendField("app recognised", s.app)
            out.appendField("screen recognised", s.screen.lowercase() + if (s.chatUnverified) " (chat: number and name not pre-filled)" else "")
            val phoneIn = if (s.phones == 0) "no" else {
                val rule = if (s.phoneRule.isBlank()) "unknown" else s.phoneRule
                "yes (${s.phones}), first ${s.phoneLast4}, rule: $rule"
            }
            out.appendField("phone found by screen reader", phoneIn)
            out.appendField("name found by screen reader", if (s.nameLen == 0) "no" else "yes, ${s.nameLen} letters, rule: ${s.nameRule}")
        }
        out.appendField(
            "OCR characters",
            if (s.ocrChars < 0) "not run" else "${s.ocrChars}" + if (s.ocrProfile) {
                ", looked like a profile, ${s.ocrPhones} number(s), name ${s.ocrNameLen} letters"
            } else ", did not look like a profile",
        )
        val fPhone = if (s.formPhone == 0) "none" else "${s.formPhoneLast4} (${s.formPhone})"
        val fName = if (s.formName == 0) "none" else "${s.formName} letters"
        out.appendField("in the form after reading", "phone $fPhone, name $fName, e-mails ${s.formEmails}")
        // trim drops the trailing newline after the last field.
        return out.toString().trim()
    }

    private fun StringBuilder.appendField(label: String, value: Any?) {
        append(label)
        append(": ")
        append(value)
        append('\n')
    }
}
