/*
 * Implements a no-argument function whose behaviour is picked by kind, casting argument to the
 * type that branch needs, so a mismatched argument fails with ClassCastException. Some branches
 * build objects (a ProbeGroup, an EventSyncer, a BubblePositionStore). Others compute values (free
 * media slots, a thumbnail Bitmap) or trigger actions (finishing an activity, running a click
 * handler, detaching a sheet, firing signals). Every kind outside 0 to 10 falls to the
 * BubbleSignalHub branch.
 */
package app.menu2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.activity3.ServiceContainer
import app.bubble.BubblePositionStore
import app.bubble.BubbleSignalHub
import app.bubble.Listener
import app.calendar.EventSyncer
import app.form.PrefStore
import app.overlay2.OverlayController
import app.runtime.ComponentFactory
import app.ui3.OverlaySheet
import com.synoria.capture.attach.ui.AttachPickActivity
import com.synoria.capture.bubble.BubbleTileService
import java.time.LocalDate
import app.media.MediaItem
import app.media.MediaListViewModel

/** The click callbacks OverlayPanel hands in (kinds 6 and 7). */
private typealias ClickHandler2 = () -> Any?

private fun ClickHandler2.onClick() = invoke()

/** Several small deferred tasks in one class; [kind] selects which one runs. */
internal class SwitchTask(
    private val kind: Int,
    private val argument: Any
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val items = argument as List<String>
                return ProbeGroup(items)
            }
            1 -> {
                val value = argument as LocalDate
                return value
            }
            2 -> {
                val holder = argument as ServiceContainer
                return EventSyncer(holder.preferences, holder.database)
            }
            3 -> {
                // free slots out of 20, never negative
                val remaining = 20 - (argument as MediaListViewModel).draft.files.count()
                // e.g. 5 files leave 15 slots, and 23 files give 0 instead of -3.
                return if (remaining >= 0) remaining else 0
            }
            4 -> {
                val activity = argument as AttachPickActivity
                activity.finish()
                return Unit
            }
            5 -> {
                // thumbnail of at most 320 px from the JPEG bytes
                val data0 = (argument as MediaItem).jpeg
                val opts = BitmapFactory.Options()
                // The first pass reads only the image size; outWidth stays non-positive when the
                // bytes cannot be decoded, and null is then returned.
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(data0, 0, data0.size, opts)
                val sample = if (opts.outWidth > 0) {
                    var s = 1
                    // The sample size doubles while both halved sides stay at least 160; e.g.
                    // 4000x3000 goes 1, 2, 4, 8, 16 and stops because 4000/32 is 125, decoding
                    // about 250x187.
                    while (opts.outWidth / (s * 2) >= 160 && opts.outHeight / (s * 2) >= 160) {
                        s *= 2
                    }
                    s
                } else return null
                val opts2 = BitmapFactory.Options()
                opts2.inSampleSize = sample
                val bitmap2 = BitmapFactory.decodeByteArray(data0, 0, data0.size, opts2)
                    ?: return null
                val mx = maxOf(bitmap2.width, bitmap2.height)
                if (mx <= 320) return bitmap2
                // Only images whose longer side is still above 320 are scaled, keeping the aspect
                // ratio; e.g. 1000x100 keeps sample 1 and scale 0.32 makes it 320x32, while
                // coerceAtLeast(1) keeps a very thin side from reaching 0.
                val f = 320f / mx
                return Bitmap.createScaledBitmap(
                    bitmap2, (bitmap2.width * f).toInt().coerceAtLeast(1),
                    (bitmap2.height * f).toInt().coerceAtLeast(1), true
                )
            }
            6 -> {
                val script = argument as ClickHandler2
                script.onClick()
                return Unit
            }
            7 -> {
                val script = argument as ClickHandler2
                script.onClick()
                return Unit
            }
            8 -> {
                val value = argument as OverlayController
                // Positions are stored in the 'bubble_pos' preference store of the controller's
                // context.
                return BubblePositionStore(PrefStore(value.context, "bubble_pos"))
            }
            9 -> {
                val service = argument as BubbleTileService
                return service.onBubbleUpdate()
            }
            10 -> {
                val parts = argument as ComponentFactory
                (parts.tertiary as OverlaySheet).detach()
                (parts.secondary as Listener).fire()
                return Unit
            }
            else -> {
                val signals = argument as BubbleSignalHub
                signals.callback()
                return Unit
            }
        }
    }
}
