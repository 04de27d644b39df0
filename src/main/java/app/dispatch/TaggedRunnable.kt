package app.dispatch

import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.action.DemoScreen
import app.bubble.BubbleController
import device.DeviceUtils
import sync.LockedTask
import sync.Worker
import app.overlay.FloatingBubble
import app.ui.ActivityForm
import com.google.android.gms.common.ConnectionResult as ConnectionStatus
import contacts.ContactSession
import popup.DropDownList
import scroll.AutoScroller

/**
 * The target is cast to the type its kind expects, so a mismatched pair throws ClassCastException
 * in run(). Any kind above 18 treats target as a BubbleController.
 */
class TaggedRunnable(val kind: Int, val target: Any) :
    Runnable {

    constructor(helper: OdooSyncHelper, variant: Int) : this(17, helper)

    override fun run() {
        when (kind) {
            2 -> {
                val c = target as DialogFragment
                c.dialog?.let { c.onDismiss(it) }
            }

            4 -> {
                target as FragmentManager
                target.executePendingTransactions()
            }

            6 -> {
                val c = target as AutoScroller
                val recycler = c.target
                val b = c.scroller
                if (c.animating) {
                    // A reset restarts the ramp. stopTime -1 marks it as not stopping, and
                    // lastTime = startTime makes the first delta start from zero elapsed time.
                    if (c.needsReset) {
                        c.needsReset = false
                        b.startTime = AnimationUtils.currentAnimationTimeMillis()
                        b.stopTime = -1L
                        b.lastTime = b.startTime
                        b.stopValue = 0.5f
                    }
                    // The loop ends once the ramp-down window after stopTime has passed or
                    // shouldAnimate() is false, because nothing reposts.
                    if (b.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > b.stopTime + b.rampDownDuration || !c.shouldAnimate()) {
                        c.animating = false
                    } else {
                        // A single synthetic cancel makes the list drop the touch gesture it was
                        // tracking before it is scrolled programmatically.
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
                            // The factor 4p - 4p² is 0 at p = 0 and p = 1 and peaks at 1 when p =
                            // 0.5. For example, 16 ms elapsed at p = 0.5 with deltaY = 2 gives 16
                            // * 1 * 2 = 32 px. toInt() truncates toward zero.
                            val dx: Int = ((last - b.lastTime) * (progress * 4.0f + -4.0f * progress * progress) * b.deltaY).toInt()
                            b.lastTime = last
                            step = dx
                        } else {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        c.listView.scrollListBy(step)
                        recycler.postOnAnimation(this)
                    }
                }

            }

            7 -> {
                val c = target as FloatingBubble
                if (c.running) {
                    // Refresh only after 2 s without activity. Polling repeats every 4 s until
                    // running is false.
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
                c.handler.postDelayed(this, 350)
            }

            12 -> synchronized((target as LockedTask).lock) { ((target as LockedTask).worker as Worker).process() }
            15 -> (target as ContactSession).callback.onResult(ConnectionStatus(4))
            16 -> {
                val c = target as DemoScreen
                // This counts down once per second and stops reposting at 0.
                if (c.undoSeconds > 0) {
                    c.undoSeconds--
                    c.render()
                    c.handler.postDelayed(this, 1000)
                }
            }

            17 -> (target as OdooSyncHelper).target
            18 -> {
                // Exceptions from the wrapped runnable are logged instead of reaching the
                // executing thread. Errors still propagate.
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
                if (c.railVisible) {
                    var dirty = sensorFilter.isInCall().let { mode ->
                        if (mode != sensorFilter.inCall) {
                            sensorFilter.inCall = mode
                            true
                        } else false
                    }
                    if (sensorFilter.watchKeyguard) {
                        val locked = sensorFilter.keyguardManager.isKeyguardLocked
                        if (locked != sensorFilter.keyguardLocked) {
                            sensorFilter.keyguardLocked = locked
                            dirty = true
                        }
                    }
                    val overlayWindow = sensorFilter.overlayWindow
                    var sizeChanged = false
                    // currentWindowMetrics needs API 30. A failed lookup is treated as having no
                    // insets.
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
                            // This is the IME height above the navigation bar, floored at 0. For
                            // example, imeBottom 900 and navBottom 126 give 774.
                            val formBottom = if (sizeInfo.imeVisible) kotlin.math.max(
                                0,
                                sizeInfo.imeBottom - sizeInfo.navBottom
                            ) else 0
                            // maxStripHeight() is compared before and after setting imeInset to
                            // tell whether the inset changed the strip height.
                            val formSize = overlayWindow.maxStripHeight()
                            overlayWindow.imeInset = formBottom
                            if (formSize != overlayWindow.maxStripHeight()) sizeChanged = true
                        }
                    }
                    dirty = dirty || sizeChanged
                    // Any change resets the idle counter. Otherwise each quiet tick adds one.
                    if (dirty || c.buildState() != c.lastState) {
                        c.idleCounter = 0
                        c.refresh()
                    } else {
                        c.idleCounter++
                        c.bubbleView?.applyStripHeight(sensorFilter.overlayWindow.maxStripHeight())
                    }
                    c.bubbleView?.refresh()
                    // After more than 30 quiet ticks, polling slows from 1 s to 2.5 s. The loop
                    // stops once railVisible is false.
                    c.mainHandler.postDelayed(
                        this,
                        if (c.idleCounter > 30) 2500L else 1000L
                    )
                }
            }
        }
    }
}
