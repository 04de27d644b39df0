/*
 * Turns a screen-projection session into CaptureRequest results for a CaptureSource caller. Each
 * capture call asks the supplied provider for a session; a live one grabs a bitmap and text, the
 * bitmap is tested for near-uniformity with system bar sizes read by bar, and the outcome goes to
 * done. With no live session, done gets a message asking the user to allow capture or enter
 * details.
 */
package com.synoria.capture.assist

import android.content.Context
import android.graphics.Bitmap
import app.overlay.CaptureRequest
import app.util.ImageUniformity
import capture.ProjectionSession

/** Captures the screen through an active screen-projection session. */
class ProjectionSource(
    private val ctx: Context,
    private val projection: () -> ProjectionSession?,
) : CaptureSource {

    override fun getKind(): CaptureSource.Kind = CaptureSource.Kind.PROJECTION

    /** Pixel size of a system bar dimension, or 0 when the platform does not define it. */
    private fun bar(name: String): Int {
        // getIdentifier yields 0 when the platform has no such dimen, hence the positive check.
        val identifier = ctx.resources.getIdentifier(name, "dimen", "android")
        if (identifier > 0) {
            return ctx.resources.getDimensionPixelSize(identifier)
        }
        return 0
    }

    override fun capture(done: (CaptureRequest, Boolean) -> Unit) {
        // The provider is queried on every call, so a session started or stopped after
        // construction is picked up.
        val session = projection()
        if (session != null && !session.stopped) {
            session.grab { bitmap: Bitmap?, text: String ->
                // A secure window comes back as a blank frame; report it instead of the picture.
                if (bitmap != null && ImageUniformity.isNearlyUniform(bitmap, bar("status_bar_height"), bar("navigation_bar_height"))) {
                    // The blank bitmap is not passed on, so it is recycled here.
                    bitmap.recycle()
                    done(
                        CaptureRequest(
                            "",
                            null,
                            "This screen is protected by its app (for example banking or a password manager), so Android returned a blank picture. Nothing was captured.",
                            System.currentTimeMillis(),
                            "Screen capture",
                            false,
                        ),
                        false,
                    )
                } else {
                    // With a bitmap the request is flagged and the second argument is false; with
                    // a null bitmap the reverse.
                    done(
                        CaptureRequest("", bitmap, text, System.currentTimeMillis(), "Screen capture", bitmap != null),
                        bitmap == null,
                    )
                }
            }
            // Returning here keeps the "capture is off" report from also firing after grab has
            // started.
            return
        }
        done(
            CaptureRequest(
                "",
                null,
                "Screen capture is off. Tap \"Allow screen capture\" below, or paste / type the details.",
                System.currentTimeMillis(),
                flagged = false,
            ),
            true,
        )
    }
}
