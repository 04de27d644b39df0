/*
 * Holds the overlay service's audio, power and keyguard managers and the flags for screen, lock,
 * playback and call state. It builds the bar-watching OverlayWindow, whose evidence changes run a
 * SwitchTask bound to this hub. It also builds a ScreenReceiver and an AudioPlaybackWatcher, each
 * given this hub.
 */
package app.bubble

import android.app.KeyguardManager
import android.media.AudioManager
import android.os.Handler
import android.os.PowerManager
import android.view.WindowManager
import app.menu2.SwitchTask
import com.synoria.capture.bubble.auto.ScreenReceiver
import com.synoria.capture.service.OverlayService

class BubbleSignalHub(
    val service: OverlayService,
    wm: WindowManager,
    val handler: Handler,
    val callback: SignalListener,
) {
    val context: OverlayService = service
    val audioManager = service.getSystemService("audio") as AudioManager
    val powerManager = service.getSystemService("power") as PowerManager
    val keyguardManager = service.getSystemService("keyguard") as KeyguardManager
    /**
     * Start as screen on, unlocked and not started, with no playback and no call.
     */
    var interactive = true
    var keyguardLocked = false
    var started = false
    var mediaPlaying = false
    var inCall = false
    var modeWatcher: ModeWatcher? = null
    val barsWatcher = OverlayWindow(service, wm, SwitchTask(11, this))
    val receiver = ScreenReceiver(this)
    val playbackWatcher = AudioPlaybackWatcher(this)

    fun isInCall(): Boolean {
        // If reading the audio mode throws, it counts as 0, so the device is treated as not in a
        // call.
        val intValue = runCatching { audioManager.mode }.getOrDefault(0)
        // MODE_IN_CALL or MODE_IN_COMMUNICATION
        return 2 == intValue || 3 == intValue
    }

    /** The keyguard is polled only while started and with the screen on. */
    val watchKeyguard: Boolean get() = started && interactive

    /** The overlay strip that reads the system bars. */
    val overlayWindow: OverlayWindow get() = barsWatcher
}
