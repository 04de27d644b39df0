/*
 * Runs one of eleven panel callbacks, chosen by the kind fixed at construction. Each branch casts
 * the incoming value to the type it expects, so a value of another type throws ClassCastException.
 * Kind 0 answers a query with a label or null, and every other branch returns Unit after acting on
 * the owner. The branches read or change the owner's chip map, plan state, current model,
 * coroutine scope and handler. Work that must not run inline is handed to that scope or handler.
 */
package app.ui

import outbox.AppContainer
import android.graphics.Bitmap
import app.activity.ActivityHolder
import app.calls.DispatchRunnable
import app.calls.EventTask
import app.capture.model.Mode
import app.capture.model.OdooModels
import app.menu2.CatalogEntry
import app.util.CanonicalFormatter
import app.util.DesignSettings
import kotlinx.coroutines.launch
import outbox.ExitChoice as DraftChoice
import outbox.DraftData

// Callbacks of a CaptureFormPanel; kind selects which one this instance runs.
internal class ActionHandler(
    private val owner: CaptureFormPanel,
    private val kind: Int,
) : (Any?) -> Any? {
    /**
     * The when expression is the return value. Any kind outside 0 to 10 falls into the chip-tap
     * branch at the end.
     */
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            // Label of the model with this id, or null when its chip is disabled.
            val id = value as String
            // If no model has this id, null is returned whatever the chip state is.
            val model = OdooModels.allModels().firstOrNull { it.id == id }
            // The comparison is != false, so a chip missing from chipMap counts as enabled. For
            // example, with an id not in the map, the lookup gives null, null != false is true,
            // and the label is returned.
            if (model != null && owner.chipMap[id]?.enabled != false) model.label else null
        }
        1 -> {
            val mode = value as Mode
            // The EventTask is launched on the owner's scope, and this callback returns without
            // waiting for it.
            owner.scope.launch(block = EventTask(owner, mode, null, 12))
            Unit
        }
        2 -> {
            // Save the current form as a draft and confirm it.
            val draft = value as DraftData?
            if (draft == null) {
                owner.showNotice(
                    "draft",
                    "Nothing to save as a draft yet.",
                    DesignSettings.themeColors.warningColor,
                )
            } else {
                // The draft id and the canonical plan state are both recorded before the success
                // notice is shown.
                owner.chatName = draft.id
                owner.currentType.key = CanonicalFormatter.canonicalize(owner.planState)
                owner.showNotice(
                    "draft",
                    "Draft saved. Find it under ⋮ Drafts.",
                    DesignSettings.themeColors.successColor,
                )
                // ScheduledTask kind 6 runs on the owner's handler five seconds after the notice
                // appears.
                owner.handler.postDelayed(ScheduledTask(owner, 6), 5000L)
            }
            Unit
        }
        3 -> {
            // Register the picked catalog entry, then switch the panel to its model.
            val entry = value as CatalogEntry
            owner.hideTop()
            // When an ActivityHolder instance exists, the key is read and the pin is made while
            // holding its lock, so pinnedModels and stateRevision change together. Without an
            // instance, only the key is computed and nothing is pinned.
            val typeKey: String = ActivityHolder.instance?.let { repo ->
                synchronized(repo) {
                    val key = entry.getTypeKey()
                    // Only entries without a typeId are pinned. stateRevision rises on every such
                    // pin, even when the id was already present and is just overwritten.
                    if (entry.typeId == null) {
                        repo.pinnedModels[entry.id] = entry
                        repo.stateRevision++
                    }
                    key
                }
            } ?: entry.getTypeKey()
            val picked = OdooModels.findModel(typeKey)
            // busy2 is set whether or not the model actually changes.
            owner.busy2 = true
            // showItem is skipped when the picked model is already the current one.
            if (picked.id != owner.chatInfo.id) {
                owner.showItem(picked)
            }
            Unit
        }
        4 -> {
            val phoneDisplay = value as String
            owner.insertText("Phone: $phoneDisplay", true)
            Unit
        }
        5 -> {
            val status = value as String
            owner.buildHost.showToast(status)
            Unit
        }
        6 -> {
            val action = value as DraftChoice
            when (action) {
                DraftChoice.SAVE_DRAFT_AND_CLOSE -> {
                    val state = owner.planState
                    // The captured image goes along only when its switch is on.
                    val captured: Bitmap? = owner.capture?.bitmap?.takeIf { owner.views.imageToggle.isChecked }
                    // The extras row is cleared before the save coroutine starts. The plan state
                    // it saves was read just above.
                    owner.views.extrasRow.removeAllViews()
                    owner.scope.launch { SuspendAction3(owner, AppContainer.repositoryLazy.value, state, captured, 9).invoke(this) }
                }
                DraftChoice.KEEP_EDITING -> {
                    owner.views.extrasRow.removeAllViews()
                }
                DraftChoice.DISCARD -> {
                    // The session is cleared before the panel closes.
                    owner.clearSession()
                    owner.close()
                }
            }
            Unit
        }
        7 -> {
            val m = value as String
            owner.buildHost.showToast(m)
            Unit
        }
        8 -> {
            val s = value as String
            owner.buildHost.showToast(s)
            Unit
        }
        9 -> {
            val message = value as String?
            if (!message.isNullOrEmpty()) {
                owner.buildHost.showToast(message)
            }
            Unit
        }
        10 -> {
            // The mode, which may be null, is handed to DispatchRunnable kind 18 and posted to the
            // owner's handler, so it runs later rather than inside this call.
            val assistMode = value as String?
            owner.handler.post(
                DispatchRunnable(owner, 18, assistMode)
            )
            Unit
        }
        else -> {
            // Tapping a disabled chip explains it instead of switching to it.
            val model = OdooModels.findModel(value as String)
            // This uses the same rule as kind 0: only a chip explicitly disabled blocks the
            // switch.
            if (owner.chipMap[model.id]?.enabled != false) {
                owner.showItem(model)
            } else {
                val label = model.label
                // Here the chip exists and is disabled. Its own label serves as the reason, with a
                // fallback when that label is null.
                val reason = owner.chipMap[model.id]?.label ?: "not available"
                owner.showNotice(
                    "chip",
                    "$label: $reason",
                    DesignSettings.themeColors.chipColor,
                )
            }
            Unit
        }
    }
}
