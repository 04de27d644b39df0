/*
 * Bundles many small one-argument transforms into one function type, choosing the branch by kind
 * and casting the untyped input to the type that branch expects. Branches edit copies of settings
 * or tracker state, pull out display text, add extras to an intent, or build a screen from a
 * Navigator they then ignore. An input of the wrong type throws ClassCastException.
 */
package app.ui

import android.content.Intent
import app.attachment.SharedFile
import app.bubble.BarsMode
import app.bubble.BubbleOptions
import app.calls.CallsScreen
import app.calls.SimInfo
import app.capture.model.ChoiceItem
import app.capture.model.ModelInfo
import app.odoo.model.Follower
import app.form.SettingsData
import app.shortcut.WorkspaceSetupView
import app.ui.OdooAccountPage as ChatLogger

class MappingFunction(val kind: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            // Toggles the during-call mode: KEEP becomes HIDE, and any other value becomes KEEP.
            0 -> { val h = input as BubbleOptions
        h.copy(duringCall = if (h.duringCall == BarsMode.KEEP) BarsMode.HIDE else BarsMode.KEEP) }
            1 -> { val c = input as Follower
        c.name }
            2 -> { val s = input as SettingsData
        s.copy(selectedContactIds = null) }
            3 -> { val s = input as String
        if (s == "email") "e-mail" else s }
            // Ignores the string and always returns suggested.
            4 -> { input as String
        "suggested" }
            5 -> { input as ModelInfo
        ModelSelection(7, null, null) }
            // Skips forward: the current step is appended to skipped and the next entry becomes
            // current. Past the last entry, getOrElse falls back to READY.
            6 -> { val w = input as TrackerState
        val old = w.current
        w.copy(current = OnboardingStep.entries.getOrElse(old.ordinal + 1) { OnboardingStep.READY },
            skipped = w.skipped + old) }
            7 -> { val w = input as TrackerState
        // Steps back one entry; from the first entry, index -1 falls back to CONNECT.
        w.copy(current = OnboardingStep.entries.getOrElse(w.current.ordinal - 1) { OnboardingStep.CONNECT }) }
            8 -> { val w = input as TrackerState
        w.copy(current = OnboardingStep.READY) }
            9 -> { val w = input as TrackerState
        w.copy() }
            // Uses the same skip-forward rule as kind 6.
            10 -> { val w = input as TrackerState
        val old = w.current
        w.copy(current = OnboardingStep.entries.getOrElse(old.ordinal + 1) { OnboardingStep.READY },
            skipped = w.skipped + old) }
            11 -> { input as String
        Unit }
            12 -> { val item = input as ChoiceItem
        "${item.label}: ${item.value.type.name.lowercase()}" }
            13 -> { val y = input as HintAction
        y.text.trim() }
            14 -> { val intent = input as Intent
        intent.putExtra("request_calendar", true)
        Unit }
            15 -> { val (k, d) = input as Map.Entry<*, *>

        "$k=$d" }
            16 -> { val (k, d) = input as Map.Entry<*, *>

        "$k=$d" }
            17 -> { val r = input as SharedFile
        r.name }
            18 -> { val intent = input as Intent
        intent.putExtra("screen", "connect")
        Unit }
            19 -> { val m = input as StatusMessage
        m.message }
            20 -> { val i = input as SimInfo
        i.describe() }
            21 -> { val record = input as RecordRef
        "${record.model}:${record.ref!!.id}" }
            22 -> { val t = input as String
        "$t*" }
            23 -> { val item = input as ChoiceItem
        item.label }
            // Kinds 24 and above ignore the Navigator and return a new screen; any kind above 28
            // builds the workspace setup view.
            24 -> { input as Navigator
        CommonPage(0) }
            25 -> { input as Navigator
        PlanScreen(PlanTab.GOOGLE, 5) }
            26 -> { input as Navigator
        SetupGuidePage(0).also { it.recordType = "lead" } }
            27 -> { input as Navigator
        CallsScreen() }
            28 -> { input as Navigator
        ChatLogger(null, 1) }
            else -> { input as Navigator
        WorkspaceSetupView() }
        }
    }
}
