/*
 * Decides whether a bitmap, optionally cropped top and bottom, is nearly one flat brightness by
 * scaling it to 48 by 48 and measuring the luminance spread.
 */
package app.util

import android.graphics.Bitmap

object ImageUniformity {

    fun isNearlyUniform(bitmap: Bitmap, topCrop: Int, bottomCrop: Int): Boolean {
        val safeTop = topCrop.coerceAtLeast(0)
        val safeBottom = bottomCrop.coerceAtLeast(0)
        val usableHeight = bitmap.height - safeTop - safeBottom
        // Crops only when a crop was asked for and at least 64 rows remain; otherwise the whole
        // bitmap is used.
        val source = if (usableHeight >= 64 && (safeTop > 0 || safeBottom > 0)) {
            Bitmap.createBitmap(bitmap, 0, safeTop, bitmap.width, usableHeight)
        } else {
            bitmap
        }

        val resized = Bitmap.createScaledBitmap(source, 48, 48, false)
        val pixels = IntArray(48 * 48)
        resized.getPixels(pixels, 0, 48, 0, 0, 48, 48)
        // Only intermediate copies are recycled, never the caller's bitmap.
        if (resized !== source) {
            resized.recycle()
        }
        if (source !== bitmap) {
            source.recycle()
        }

        // Convert to luminance (grayscale).
        val luminance = IntArray(pixels.size) { i ->
            val c = pixels[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            ((r * 30) + (g * 59) + (b * 11)) / 100
        }

        var minValue = 255
        var maxValue = 0
        for (v in luminance) {
            if (v < minValue) minValue = v
            if (v > maxValue) maxValue = v
        }
        // Luminance from 100 to 105 (spread 5) counts as uniform; a spread of 6 does not.
        return (maxValue - minValue) < 6
    }
}
