package app.color

import android.graphics.Path
import androidx.core.graphics.PathParser

/** One command of SVG path data: its letter and numeric arguments. */
class PathSegment(val type: Char, val params: FloatArray) {

    override fun toString(): String = type + params.joinToString(",")

    companion object {
        /** Replaces the contents of [path] with the commands of [nodes]. */
        @JvmStatic
        fun nodesToPath(nodes: Array<PathSegment>, path: Path) {
            path.set(PathParser.createPathFromPathData(nodes.joinToString(" ")))
        }
    }
}
