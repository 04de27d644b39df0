/*
 * Mirrors audio playback into the shared BubbleSignalHub. A change counts as playing when any
 * active configuration has media or game usage, and the call state is read again on every change.
 */
package app.bubble

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration

class AudioPlaybackWatcher(val hub: BubbleSignalHub) : AudioManager.AudioPlaybackCallback() {
    /** Reports to [hub] when media/game playback or the call state changed. */
    override fun onPlaybackConfigChanged(configs: List<AudioPlaybackConfiguration>) {
        val usages = configs.map { it.audioAttributes.usage }
        val playing = !usages.isEmpty() && usages.any { usage ->
            (usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_GAME)
        }
        val callNow = hub.isInCall()
        // No hub callback fires when both flags are unchanged, so repeated updates with the same
        // outcome cost nothing.
        if (playing == hub.mediaPlaying && callNow == hub.inCall) return
        hub.mediaPlaying = playing
        hub.inCall = callNow
        hub.callback()
    }
}
