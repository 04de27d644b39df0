package app.dispatch

import android.os.Handler
import android.text.TextUtils
import androidx.activity.ComponentActivity
import androidx.fragment.app.m_2
import androidx.lifecycle.LiveData
import app.capture.model.CaptureMode2 as EntryState
import app.capture.model.IdNameRecord
import app.ui.CaptureFormPanel
import app.util.CanonicalFormatter
import app.util.DesignSettings
import contacts.ContactCache
import executor.QueueExecutor
import queue.TaskQueue

/**
 * The kinds of TaggedRunnable that no caller posts, moved here verbatim; kinds 2, 4, 6, 8 to 10, 12,
 * 15, 17 and 18 are back in TaggedRunnable. These stay: 0 (queue.TaskQueue and executor.QueueExecutor
 * exist nowhere, and OdooSyncHelper is no Runnable), 1 (the real ComponentActivity has no c), 3
 * (fragment m_2 exists nowhere), 5 (LiveData's mDataLock, mPendingData, NOT_SET and setValue are
 * not public), 11 (CaptureFormPanel has no blockCount, actionBus, stateView ...), 13 and 14
 * (contacts.ContactCache is the name-hint lookup, not a connection manager). The target is cast to
 * the type its kind expects.
 */
class TaggedRunnable2(val kind: Int, val target: Any) :
    Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val c = target as AppServices
                ((c.store as TaskQueue) as QueueExecutor).execute(OdooSyncHelper(0, c))
            }

            // Only the exact onSaveInstanceState message is swallowed. Any other
            // IllegalStateException is rethrown.
            1 -> try {
                ComponentActivity.c(target as ComponentActivity)
            } catch (e: IllegalStateException) {
                if (!TextUtils.equals(
                        e.message,
                        "Can not perform this action after onSaveInstanceState"
                    )
                ) {
                    throw e
                }
            }

            3 -> {
                val c = target as m_2
                if (c.H != null) c.k()
            }

            5 -> {
                @Suppress("UNCHECKED_CAST")
                val c = target as LiveData<Any?>
                val value: Any?
                synchronized(c.mDataLock) { value = c.mPendingData; c.mPendingData = LiveData.NOT_SET }
                c.setValue(value)
            }

            11 -> {
                val c = target as CaptureFormPanel
                // Polling work runs only while the overlay is attached, visible, has no pending
                // cache save and is not finished. The 700 ms repost depends on visible alone.
                if (c.overlayView != null && c.visible && c.cacheSaver.pending.isEmpty() && !c.finished) {
                    val h = c.accountRef
                    if (h != null) {
                        val map = runCatching { h.headers }.getOrNull()
                        if (map != null) {
                            val count = h.count
                            // Only a higher count counts as a new touch.
                            if (count > c.blockCount) {
                                c.blockCount = count
                                // label of the touch event; nothing else reads it
                                @Suppress("UNUSED_VARIABLE")
                                val event = "form_touched ${h.keys.joinToString(",")}"
                                val bus = c.actionBus
                                val before = bus.state
                                bus.touched = true
                                // A touch turns a NOTE entry back into NEW and resets its counter,
                                // unless keepNote is set.
                                if (before == EntryState.NOTE && !bus.keepNote) {
                                    bus.state = EntryState.NEW
                                    bus.counter = 0
                                }
                                if (before != bus.state) {
                                    c.stateView?.refresh()
                                    c.applyState()
                                }
                            }
                            // Missing keys join as empty strings, so a missing value and an empty
                            // one give the same signature.
                            if (c.chatInfo.duplicates.isNotEmpty() &&
                                c.config.updateSignature(c.chatInfo.duplicates.joinToString("|") { d1 ->
                                    (map[d1]?.toString() ?: "")
                                })
                            ) c.autoSaver?.check(map)
                            val changed: Boolean = c.contentLayout.updateSignature(
                                runCatching { h.settings.values().entries.joinToString("|") { "${it.key}=${it.value}" } }
                                    .getOrDefault("")
                            )
                            if (changed) {
                                val mapper = c.fieldMapper2
                                if (mapper != null) {
                                    val handler = mapper.handler as Handler
                                    val task = mapper.task as Runnable
                                    // Removing before reposting debounces the task: bursts of
                                    // settings changes less than 250 ms apart run it once.
                                    handler.removeCallbacks(task)
                                    handler.postDelayed(task, 250)
                                }
                            }
                            if (c.actionBus.state == EntryState.UPDATE &&
                                c.reserveType.updateSignature(map.entries
                                    .joinToString("|") { (k, v) -> "$k=$v" })
                            ) c.startLookup()
                            val d = c.chatInfo
                            val d1 = d.description
                            // This keeps the id up to the first '#', or the whole id when there is
                            // none. For example, "task#12" gives "task".
                            val s: String = d.id.substringBefore('#', d.id)
                            // project_id counts as missing when it is null, false, a record or
                            // number ≤ 0, or blank text. Any other type counts as set. The check
                            // applies only to project.task records whose id prefix is "task".
                            val noProject: Boolean =
                                if (d1 == "project.task" && s == "task" && map.containsKey("project_id")) {
                                    when (val project = map["project_id"]) {
                                        null, false -> true
                                        is IdNameRecord -> project.id <= 0
                                        is Number -> project.toInt() <= 0
                                        is CharSequence -> project.isBlank()
                                        else -> false
                                    }
                                } else false
                            // This fires only on transitions. It shows the message when a project
                            // goes missing and clears it (null text) once one is set.
                            if (noProject != c.cache.containsKey("taskproject")) {
                                c.showMessage(
                                    "taskproject",
                                    if (noProject) "No project yet. In Odoo 17 a task without a project stays private to you and the people assigned. Pick a project to share it." else null,
                                    DesignSettings.getThemeColors().warning
                                )
                            }
                            // The canonical payload becomes the new baseline only while
                            // shouldConfirmExit() is false.
                            if (!c.shouldConfirmExit()) c.currentType.signature =
                                CanonicalFormatter.canonicalize(c.buildPayload(map))
                            c.updateSaveLabel(false)
                        }
                    }
                }
                if (c.visible) c.handler.postDelayed(this, 700)
            }

            13 -> (target as ContactCache).resume()
            14 -> {
                val client = ((target as OdooSyncHelper).target as ContactCache).client
                client.disconnect(
                    "${
                        client.javaClass.name
                    } disconnecting because it was signed out."
                )
            }
        }
    }
}
