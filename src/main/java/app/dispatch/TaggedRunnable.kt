/*
 * Runs one of twenty behaviours picked by the integer kind, each casting target to the type that
 * branch works on and acting on it. Kinds 0 to 18 each have their own branch, and every other
 * value, negative ones included, falls to the bubble-controller branch. Branches 6, 7, 10, 11, 16
 * and the default post this same instance back onto a Handler or view, so one object drives a
 * repeating poll loop; all but kind 10 stop reposting once their owner's flag or counter says so.
 * Kind 5 moves a LiveData's posted value onto the main value through the reflection helpers at the
 * end of the file.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.m_2
import androidx.lifecycle.LiveData
import app.action.DemoScreen
import app.bubble.BubbleController
import app.capture.model.CaptureMode2 as EntryState
import app.capture.model.IdNameRecord
import device.DeviceUtils
import sync.LockedTask
import sync.Worker
import app.overlay.FloatingBubble
import app.ui.ActivityForm
import app.ui.CaptureFormPanel
import app.util.CanonicalFormatter
import app.util.DesignSettings
import com.google.android.gms.common.ConnectionResult as ConnectionStatus
import contacts.ContactCache
import contacts.ContactSession
import executor.QueueExecutor
import popup.DropDownList
import queue.TaskQueue
import scroll.AutoScroller

/**
 * kind and target must match: each branch casts target without checking, so a target of the wrong
 * type throws ClassCastException only when run() executes, not at construction.
 */
class TaggedRunnable(val kind: Int, val target: Any) :
    Runnable {

    /**
     * Builds a kind-17 instance whose target is the helper itself.
     */
    constructor(helper: OdooSyncHelper, variant: Int) : this(17, helper)

    override fun run() {
        when (kind) {
            0 -> {
                // Queues a new kind-0 helper built from the same services object on the store,
                // which must be both a TaskQueue and a QueueExecutor.
                val c = target as AppServices
                ((c.store as TaskQueue) as QueueExecutor).execute(OdooSyncHelper(0, c))
            }

            1 -> try {
                (target as ComponentActivity).finishAfterTransition()
            } catch (e: IllegalStateException) {
                // Only the state-loss message is swallowed, so finishing after the state is saved
                // becomes a no-op; any other IllegalStateException is rethrown unchanged.
                if (!TextUtils.equals(
                        e.message,
                        "Can not perform this action after onSaveInstanceState"
                    )
                ) {
                    throw e
                }
            }

            2 -> {
                val c = target as DialogFragment
                // With no dialog attached, nothing is dismissed.
                c.dialog?.let { c.onDismiss(it) }
            }

            3 -> {
                val c = target as m_2
                if (c.H != null) c.k()
            }

            4 -> {
                target as FragmentManager
                target.executePendingTransactions()
            }

            5 -> {
                @Suppress("UNCHECKED_CAST")
                val c = target as LiveData<Any?>
                val value: Any?
                synchronized(c.mDataLock) { value = c.mPendingData; c.mPendingData = LIVE_DATA_NOT_SET }
                c.setValue(value)
            }

            6 -> {
                val c = target as AutoScroller
                val recycler = c.target
                val b = c.scroller
                // Once animating is false the branch returns without reposting, which ends the
                // scroll loop.
                if (c.animating) {
                    // The first tick after a start request resets the ramp timing to now, with no
                    // stop time yet.
                    if (c.needsReset) {
                        c.needsReset = false
                        b.startTime = AnimationUtils.currentAnimationTimeMillis()
                        b.stopTime = -1L
                        b.lastTime = b.startTime
                        b.stopValue = 0.5f
                    }
                    // Scrolling ends once the ramp-down after stopTime has fully elapsed, or as
                    // soon as shouldAnimate() says no.
                    if (b.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > b.stopTime + b.rampDownDuration || !c.shouldAnimate()) {
                        c.animating = false
                    } else {
                        // A cancel event is sent once per run so the list drops the touch gesture
                        // that triggered auto-scroll before it starts moving programmatically.
                        if (c.needsCancel) {
                            c.needsCancel = false
                            val now: Long = SystemClock.uptimeMillis()
                            // action 3 cancels the touch gesture in progress
                            val cancel = MotionEvent.obtain(now, now, 3, 0.0f, 0.0f, 0)
                            recycler.onTouchEvent(cancel)
                            cancel.recycle()
                        }
                        val step: Int
                        if (b.lastTime != 0L) {
                            val last: Long = AnimationUtils.currentAnimationTimeMillis()
                            val progress: Float = b.valueAt(last)
                            // The factor 4p - 4p² equals 4p(1 - p), which peaks at 1 when p is
                            // 0.5. For example, 16 ms since the last tick with p = 0.5 and deltaY
                            // = 2 gives 16 × 1 × 2 = 32 pixels.
                            val dx: Int = ((last - b.lastTime) * (progress * 4.0f + -4.0f * progress * progress) * b.deltaY).toInt()
                            b.lastTime = last
                            step = dx
                        } else {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        c.listView.scrollListBy(step)
                        // Reposting on the animation timeline runs the next step on the next
                        // frame.
                        recycler.postOnAnimation(this)
                    }
                }

            }

            7 -> {
                val c = target as FloatingBubble
                if (c.running) {
                    // While running, the bubble is checked every 4 seconds and refreshed only when
                    // more than 2 seconds have passed since lastActiveAt.
                    if (SystemClock.elapsedRealtime() - c.lastActiveAt > 2000) c.refresh()
                    c.handler.postDelayed(this, 4000)
                }
            }

            8 -> {
                val c = target as DropDownList
                c.hoverTask = null
                c.drawableStateChanged()
            }

            9 -> {
                val c = target as Toolbar
                c.showOverflowMenu()
            }

            10 -> {
                val c = target as ActivityForm
                c.renderButtons()
                // The buttons are re-rendered every 350 ms with no stop condition in this branch.
                c.handler.postDelayed(this, 350)
            }

            11 -> {
                val c = target as CaptureFormPanel
                // All four conditions must hold before the form is examined, but the 700 ms repost
                // at the end still happens whenever the panel is visible.
                if (c.overlayView != null && c.visible && c.cacheSaver.pending.isEmpty() && !c.finished) {
                    val h = c.accountRef
                    if (h != null) {
                        // If reading headers throws, the whole tick is skipped rather than failing
                        // the loop.
                        val map = runCatching { h.headers }.getOrNull()
                        if (map != null) {
                            val count = h.count
                            // A count above the last one seen marks the form as touched. Only an
                            // untouched NOTE state without keepNote drops back to NEW with its
                            // counter cleared.
                            if (count > c.blockCount) {
                                c.blockCount = count
                                // label of the touch event; nothing else reads it
                                @Suppress("UNUSED_VARIABLE")
                                val event = "form_touched ${h.keys.joinToString(",")}"
                                val bus = c.actionBus
                                val before = bus.state
                                bus.touched = true
                                if (before == EntryState.NOTE && !bus.keepNote) {
                                    bus.state = EntryState.NEW
                                    bus.counter = 0
                                }
                                // The views are refreshed only when the state actually moved, to
                                // avoid redrawing on every tick.
                                if (before != bus.state) {
                                    c.stateView?.refresh()
                                    c.applyState()
                                }
                            }
                            // The duplicate keys' values are joined into one signature, with a
                            // missing key counting as an empty string, and the search runs only
                            // when updateSignature reports that signature as new.
                            if (c.chatInfo.dupes.isNotEmpty() &&
                                c.config.updateSignature(c.chatInfo.dupes.joinToString("|") { d1 ->
                                    (map[d1]?.toString() ?: "")
                                })
                            ) c.autoSaver?.search(map)
                            val changed: Boolean = c.contentLayout.updateSignature(
                                runCatching { h.settings.values().entries.joinToString("|") { "${it.key}=${it.value}" } }
                                    .getOrDefault("")
                            )
                            // Removing the task before reposting it debounces it, so a burst of
                            // settings changes runs it once, 250 ms after the last change.
                            if (changed) {
                                val mapper = c.fieldMapper2
                                if (mapper != null) {
                                    val handler = mapper.handler as Handler
                                    val task = mapper.task as Runnable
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
                            // Keeps the part of the id before the first '#', or the whole id when
                            // there is none, so "task#12" gives "task".
                            val s: String = d.id.substringBefore('#', d.id)
                            val noProject: Boolean =
                                if (d1 == "project.task" && s == "task" && map.containsKey("project_id")) {
                                    when (val project = map["project_id"]) {
                                        // A project counts as missing when it is null or false, an
                                        // IdNameRecord or number not above zero, or a blank
                                        // string; any other type counts as present.
                                        null, false -> true
                                        is IdNameRecord -> project.id <= 0
                                        is Number -> project.toInt() <= 0
                                        is CharSequence -> project.isBlank()
                                        else -> false
                                    }
                                } else false
                            // showNotice is called only when the missing-project state disagrees
                            // with whether the cache holds the notice key; a null message is
                            // passed once a project is set.
                            if (noProject != c.cache.containsKey("taskproject")) {
                                c.showNotice(
                                    "taskproject",
                                    if (noProject) "No project yet. In Odoo 17 a task without a project stays private to you and the people assigned. Pick a project to share it." else null,
                                    DesignSettings.getThemeColors().warning
                                )
                            }
                            // The baseline signature follows the current payload only while there
                            // is nothing to confirm on exit.
                            if (!c.shouldConfirmExit()) c.currentType.signature =
                                CanonicalFormatter.canonicalize(c.buildPayload(map))
                            c.updateSaveLabel(false)
                        }
                    }
                }
                if (c.visible) c.handler.postDelayed(this, 700)
            }

            // Holding the task's lock serializes process() with any other code that synchronizes
            // on the same lock.
            12 -> synchronized((target as LockedTask).lock) { ((target as LockedTask).worker as Worker).process() }
            13 -> (target as ContactCache).resume()
            14 -> {
                val client = ((target as OdooSyncHelper).target as ContactCache).client
                // The reason text carries the client's runtime class name.
                client.disconnect(
                    "${
                        client.javaClass.name
                    } disconnecting because it was signed out."
                )
            }

            // Reports a fixed connection status code to the session's callback.
            15 -> (target as ContactSession).callback.onResult(ConnectionStatus(4))
            16 -> {
                val c = target as DemoScreen
                if (c.undoSeconds > 0) {
                    // Counts down once a second: from 3 it renders 2, 1 and 0, and the next tick
                    // finds 0 and stops posting.
                    c.undoSeconds--
                    c.render()
                    c.handler.postDelayed(this, 1000)
                }
            }

            17 -> (target as OdooSyncHelper).target
            18 -> {
                // Any Exception from the wrapped runnable is logged under the executor tag and
                // dropped; Errors still propagate.
                try {
                    (target as Runnable).run()
                } catch (e: Exception) {
                    Log.e(
                        "TransportRuntime.${"Executor"}", "Background execution failure.", e
                    )
                }
            }

            else -> {
                val c = target as BubbleController
                val sensorFilter = c.sensorFilter
                // A hidden rail ends the loop, because nothing is reposted.
                if (c.railVisible) {
                    // The in-call mode is compared with the cached value and stored when it
                    // differs, marking the tick as dirty.
                    var dirty = sensorFilter.isInCall().let { mode ->
                        if (mode != sensorFilter.inCall) {
                            sensorFilter.inCall = mode
                            true
                        } else false
                    }
                    // The keyguard state is only tracked when watchKeyguard is set.
                    if (sensorFilter.watchKeyguard) {
                        val locked = sensorFilter.keyguardManager.isKeyguardLocked
                        if (locked != sensorFilter.keyguardLocked) {
                            sensorFilter.keyguardLocked = locked
                            dirty = true
                        }
                    }
                    val overlayWindow = sensorFilter.overlayWindow
                    var sizeChanged = false
                    // Insets are read only on API 30 and above, where currentWindowMetrics exists;
                    // a failed read leaves sizeChanged false.
                    if (Build.VERSION.SDK_INT >= 30) {
                        val insets = runCatching {
                            overlayWindow.windowManager.currentWindowMetrics.windowInsets
                        }.getOrNull()
                        if (insets != null) {
                            val sizeInfo = DeviceUtils.getInsetsInfo(insets)
                            val evidence = overlayWindow.evidence.copy(
                                statusVisible = sizeInfo.hasStatusBar,
                                navVisible = sizeInfo.hasNavBar
                            )
                            if (evidence != overlayWindow.evidence) {
                                overlayWindow.evidence = evidence
                                sizeChanged = true
                            }
                            // With the keyboard up, the inset is the keyboard bottom minus the
                            // navigation bar, floored at 0. For example, 900 and 120 give 780.
                            val formBottom = if (sizeInfo.imeVisible) kotlin.math.max(
                                0,
                                sizeInfo.imeBottom - sizeInfo.navBottom
                            ) else 0
                            // The strip height is read before and after setting the new inset, so
                            // the tick counts as changed only when the inset alters that height.
                            val formSize = overlayWindow.maxStripHeight()
                            overlayWindow.imeInset = formBottom
                            if (formSize != overlayWindow.maxStripHeight()) sizeChanged = true
                        }
                    }
                    dirty = dirty || sizeChanged
                    // Any change resets the idle counter and refreshes fully; otherwise only the
                    // strip height is reapplied.
                    if (dirty || c.buildState() != c.lastState) {
                        c.idleCounter = 0
                        c.refresh()
                    } else {
                        c.idleCounter++
                        c.bubbleView?.applyStripHeight(sensorFilter.overlayWindow.maxStripHeight())
                    }
                    c.bubbleView?.refresh()
                    // The poll runs every second and backs off to 2.5 seconds after more than 30
                    // unchanged ticks in a row.
                    c.mainHandler.postDelayed(
                        this,
                        if (c.idleCounter > 30) 2500L else 1000L
                    )
                }
            }
        }
    }
}

// LiveData's postValue state (mDataLock, mPendingData, NOT_SET) and setValue are not public; kind 5
// reaches them by reflection.
private fun liveDataMember(name: String) = LiveData::class.java.getDeclaredField(name).apply { isAccessible = true }

/**
 * The lock object comes from the instance field, and the non-null assertion throws if it is ever
 * unset.
 */
private val LiveData<*>.mDataLock: Any get() = liveDataMember("mDataLock").get(this)!!

/**
 * Each read or write looks the field up again through liveDataMember.
 */
private var LiveData<*>.mPendingData: Any?
    get() = liveDataMember("mPendingData").get(this)
    set(value) = liveDataMember("mPendingData").set(this, value)

/**
 * NOT_SET is a static field, so it is read with a null receiver.
 */
private val LIVE_DATA_NOT_SET: Any? get() = liveDataMember("NOT_SET").get(null)

private fun LiveData<Any?>.setValue(value: Any?) {
    // The method is looked up with an Object parameter because setValue's generic parameter is
    // erased to Object.
    LiveData::class.java.getDeclaredMethod("setValue", Any::class.java).apply { isAccessible = true }.invoke(this, value)
}
