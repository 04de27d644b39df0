/*
 * Works out how ready the capture setup is and returns one AssistStatus holding a status, a
 * headline, a summary and an ordered list of checks. Each check is added only when its condition
 * fails, in a fixed order: Odoo connection, overlay or side rail, default assistant, then screen
 * sharing. Whether the result is ready depends only on which check keys appear in attentionKeys.
 * The summary and headline are then chosen from the first check and the count of checks.
 */
package app.ui

import android.provider.Settings
import com.synoria.capture.assist.AssistPrefs
import com.synoria.capture.assist.AssistWatch

/**
 * Builds the readiness [AssistStatus] model for the setup screen from the current
 * permission and connection state reported by a [PermissionChecker].
 */
internal object AssistStatus2 {

    /** Keys of check entries that keep the status at "Needs attention". */
    val attentionKeys = setOf("odoo", "overlay", "bubble", "assistant", "screen")

    fun buildStatus(checker: PermissionChecker, mode: SetupMode?): AssistStatus {
        val ctx = checker.context
        // Being the default assistant forces ASSISTANT mode. A null mode also falls back to
        // ASSISTANT.
        val effectiveMode = if (checker.isDefaultAssistant) SetupMode.ASSISTANT else (mode ?: SetupMode.ASSISTANT)

        val checks = mutableListOf<TitledEntry>()
        // At most one "odoo" entry is added: one when the service is not ready, or one when it is
        // ready and isSyncEnabled is true.
        if (!checker.isServiceReady) {
            checks.add(TitledEntry("odoo", "Odoo is not connected", "Connect"))
        } else if (checker.isSyncEnabled) {
            checks.add(TitledEntry("odoo", "Your Odoo login has expired", "Log in again"))
        }
        // The time text is read only when both the overlay and the button are on. It is unpacked
        // later into a label and a Boolean flag.
        val bubble = if (Settings.canDrawOverlays(ctx) && checker.isButtonEnabled) checker.currentTimeText() else null
        // These branches are exclusive, so the list gets at most one of "overlay", "bubble" or
        // "showbubble". A missing overlay permission takes priority.
        if (!Settings.canDrawOverlays(ctx)) {
            checks.add(TitledEntry("overlay", "Allow \"Display over other apps\" so the side rail can show", "Allow"))
        } else if (!checker.isButtonEnabled) {
            checks.add(TitledEntry("bubble", "Quick Capture is switched off", "Turn on"))
        } else {
            if (bubble != null) {
                val (bubbleLabel, _) = bubble
                checks.add(TitledEntry("showbubble", bubbleLabel.trimEnd('.'), "Show the side rail now"))
            }
        }
        if (effectiveMode == SetupMode.ASSISTANT && !checker.isDefaultAssistant &&
                AssistantRegistry.provider.isAvailable(checker.context)) {
            checks.add(
                if (runCatching { AssistWatch.check(checker.context).lost }.getOrDefault(false)) {
                    TitledEntry("assistant", "Assistant was reset", "Set it again")
                } else {
                    TitledEntry("assistant", "Quick Capture is not your default assistant yet", "Set up")
                }
            )
        }
        // The screen entry needs all of these: the keepSharing preference (a read that throws
        // counts as false), the overlay permission, the button switched on, and no projection
        // running.
        if (effectiveMode == SetupMode.SCREEN_SHARE &&
            runCatching { AssistPrefs.keepSharing(ctx) }.getOrDefault(false) &&
            Settings.canDrawOverlays(ctx) && checker.isButtonEnabled && !checker.isProjecting) {
            checks.add(TitledEntry("screen", "Screen sharing is off", "Start"))
        }

        // "showbubble" is the only key missing from attentionKeys. So ready means the list is
        // empty or holds only that entry.
        val ready = checks.isEmpty() || checks.none { it.name in attentionKeys }
        // This is non-null only when "showbubble" heads the list, which means no "odoo" entry was
        // added before it.
        val hidden = checks.firstOrNull()?.takeIf { it.name == "showbubble" }

        val summary = when {
            hidden != null -> {
                // This reuses the currentTimeText() value read when the entry was added.
                val (label, rel) = bubble!!
                label +
                    if (rel) " It comes back by itself; tap Show the side rail to bring it back now."
                    else " Tap Show the side rail to bring it back."
            }
            ready && checks.isEmpty() -> "Use the side rail: Find Records or New lead."
            ready -> "Ready. One optional thing is left: ${checks.first().title.replaceFirstChar { it.lowercase() }}."
            // With several entries, only the first title is shown, plus a count of the rest. For
            // example, three entries give "Odoo is not connected (+2)".
            checks.size == 1 -> checks.first().title + "."
            else -> "${checks.first().title} (+${checks.size - 1})"
        }
        val status = if (ready) StepStatus.READY else StepStatus.ATTENTION
        val headline = when {
            hidden != null -> "Ready, but the side rail is hidden"
            ready -> "Ready to capture"
            else -> "Needs attention"
        }
        return AssistStatus(status, headline, summary, checks)
    }
}
