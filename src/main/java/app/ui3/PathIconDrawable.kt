/*
 * Turns the spec's path data into an Android Path once, in the constructor, by splitting it into
 * command segments and parsing each segment's numbers. On every draw, it scales that 24-unit path
 * to fit the bounds and paints it with the spec's style. The Path and the Paint are shared across
 * draws, and draw changes the Paint's style and stroke width each time.
 */
package app.ui3

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import app.color.PathSegment
import kotlin.math.min

/**
 * Line icon drawn from a 24x24 viewport path. Stroked at 1.9 with rounded
 * caps and joins; solid specs fill instead of stroking, and combined specs
 * fill and then stroke at 1.2.
 */
class PathIconDrawable(private val spec: IconKind, private val color: Int) : Drawable() {

    /**
     * Built once in init and reused by every draw call.
     */
    private val path = Path()
    /**
     * Round caps and joins are set once; the style and stroke width are changed on each draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // Split the path data into command segments, each with its numeric arguments.
        val pathStr = spec.pathData
        val parsed = mutableListOf<PathSegment>()
        // start marks the current command letter, and end scans ahead to the next letter. For "M2
        // 4L6 8" the segments are "M2 4" and "L6 8".
        var start = 0
        var end = 1
        while (end < pathStr.length) {
            while (end < pathStr.length) {
                val c = pathStr[end]
                // The product test is true only for a character between 'A' and 'Z' or between 'a'
                // and 'z' inclusive. 'e' and 'E' are excluded so that exponents stay inside a
                // number.
                if (((c - 'A') * (c - 'Z') <= 0 || (c - 'a') * (c - 'z') <= 0)
                    && c != 'e' && c != 'E') break
                end++
            }
            val cmd = pathStr.substring(start, end).trim()
            if (cmd.isNotEmpty()) {
                // Close commands take no arguments, so their numbers are not parsed.
                val floats = if (cmd[0] == 'z' || cmd[0] == 'Z') FloatArray(0)
                else try {
                    // The segment's length is an upper bound on how many numbers it can hold; the
                    // array is trimmed afterwards.
                    val real = FloatArray(cmd.length)
                    var idx = 0
                    // Index 0 is the command letter, so number scanning starts at index 1.
                    var startPos = 1
                    while (startPos < cmd.length) {
                        // Find where the current number ends.
                        var isExponential = false
                        var secondDot = false
                        var foundSeparator = false
                        var endWithNegOrDot = false
                        var endPos = startPos
                        // A number ends at a space or comma; at a '-' that is neither its first
                        // character nor right after an exponent; or at a second '.'. So "l-1.5-2"
                        // yields -1.5 and -2, ".5.5" yields 0.5 and 0.5, and "1e-3" stays one
                        // number.
                        while (endPos < cmd.length) {
                            val isPrevExponential = isExponential
                            isExponential = false
                            when (cmd[endPos]) {
                                ' ', ',' -> {
                                    foundSeparator = true
                                }
                                '-' -> {
                                    if (endPos != startPos && !isPrevExponential) {
                                        foundSeparator = true
                                        endWithNegOrDot = true
                                    }
                                }
                                '.' -> {
                                    if (!secondDot) {
                                        secondDot = true
                                    } else {
                                        foundSeparator = true
                                        endWithNegOrDot = true
                                    }
                                }
                                'e', 'E' -> {
                                    isExponential = true
                                }
                            }
                            if (foundSeparator) break
                            endPos++
                        }
                        // Empty runs, such as two separators in a row, add no value.
                        if (startPos < endPos) real[idx++] = cmd.substring(startPos, endPos).toFloat()
                        // A '-' or second '.' starts the next number itself.
                        startPos = if (endWithNegOrDot) endPos else endPos + 1
                    }
                    if (idx < 0) throw IllegalArgumentException()
                    // The array is cut down to the count actually parsed.
                    real.copyOf(min(idx, real.size))
                } catch (e: NumberFormatException) {
                    // A malformed number is rethrown with the segment text, for example "error in
                    // parsing \"L1.2x\"".
                    throw RuntimeException("error in parsing \"$cmd\"", e)
                }
                parsed.add(PathSegment(cmd[0], floats))
            }
            // The next segment starts at the letter that ended this one, and scanning resumes just
            // past it.
            start = end
            end++
        }
        // A one-letter command at the very end, such as the Z in "M2 4Z", is left over by the loop
        // and added here. A path ending in numbers, such as "...L3 3", leaves start equal to the
        // string length and adds nothing.
        if (end - start == 1 && start < pathStr.length) {
            parsed.add(PathSegment(pathStr[start], FloatArray(0)))
        }
        try {
            // Any failure while building the Path is rethrown with the full path string.
            PathSegment.nodesToPath(parsed.toTypedArray(), path)
        } catch (t: RuntimeException) {
            throw RuntimeException("Error in parsing $pathStr", t)
        }
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // A zero-sized bounds draws nothing.
        if (b.isEmpty) return
        // This fits the 24-unit viewport to the shorter side, anchored at the top-left corner. For
        // 48x36 bounds, s = 1.5, so the icon covers 36x36 pixels. Stroke widths are in viewport
        // units too, so 1.9 becomes 2.85 pixels.
        val s = min(b.width(), b.height()).toFloat() / 24f
        // The translate and scale are undone by the restore, so the caller's canvas is left
        // unchanged.
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        canvas.scale(s, s)
        // The color is set on every draw, before the style branch.
        paint.color = color
        when (spec.style) {
            Style.FILL -> {
                paint.style = Paint.Style.FILL
                canvas.drawPath(path, paint)
            }
            // The outline stroke goes on top of the fill.
            Style.FILL_STROKE -> {
                paint.style = Paint.Style.FILL
                canvas.drawPath(path, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.2f
                canvas.drawPath(path, paint)
            }
            else -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.9f
                canvas.drawPath(path, paint)
            }
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
