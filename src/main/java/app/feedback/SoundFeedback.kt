/*
 * Plays a short feedback sound through a shared SoundPool and pairs it with a toggle haptic on
 * taps. The sound is gated by the "sound" flag in the oqc_feedback preferences, which defaults to
 * on, and by isAudibleMode. The pool is created lazily on the executor, and that creation task is
 * queued ahead of the play task. Sound plays only once soundId holds a non-zero id.
 */
package app.feedback

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.view.View
import app.ui3.TaskDispatcher
import app.util.HapticFeedback
import java.util.concurrent.ExecutorService

object SoundFeedback {
	@Volatile @JvmField var soundPool: SoundPool? = null
	@Volatile @JvmField var soundId: Int = 0
	@Volatile @JvmField var streamId: Int = 0
	@Volatile @JvmField var loadCount: Int = 0
	val executor = lazy<ExecutorService> { TaskDispatcher(1).invoke() as ExecutorService }

	fun isAudibleMode(context: Context): Boolean = runCatching {
		val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val ringerMode = audioManager.ringerMode
		val notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
		val interruptionFilter = notificationManager.currentInterruptionFilter
		// Returns true only in normal ringer mode, with notification volume above 0, and with the
		// interruption filter unknown or letting everything through; any exception yields false.
		ringerMode == AudioManager.RINGER_MODE_NORMAL && notificationVolume > 0 &&
			(interruptionFilter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN || interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL)
	}.getOrDefault(false)

	fun playFeedback(ctx: Context, looping: Boolean) {
		runCatching {
			val prefs = ctx.applicationContext.getSharedPreferences("oqc_feedback", Context.MODE_PRIVATE)
			if (!prefs.getBoolean("sound", true) || !isAudibleMode(ctx)) return
			val appCtx = ctx.applicationContext
			if (soundPool == null) {
				if (soundPool == null) {
					executor.value.execute {
						if (soundPool == null) soundPool = SoundPool.Builder().setMaxStreams(1).build()
					}
				}
			}
			executor.value.execute {
				// If the pool is still null when this task runs, nothing plays.
				val pool = soundPool ?: return@execute
				if (soundId != 0) {
					// A loop value of -1 repeats until stopped and 0 plays once; the returned
					// stream id is kept in streamId.
					streamId = pool.play(soundId, 0.7f, 0.7f, 1, if (looping) -1 else 0, 1f)
				}
			}
		}
	}

	/** The save's confirmation sound and haptic, as [onTapFeedback] (SettingsSection's saved tick, ActionRunner 2). */
	fun playSuccess(view: View?, ctx: Context) = onTapFeedback(view, ctx)

	fun onTapFeedback(view: View?, ctx: Context) {
		playFeedback(ctx, false)
		// The haptic runs whenever a view is given, even when the sound was skipped.
		view?.let { HapticFeedback.performToggleHaptic(it) }
	}
}
