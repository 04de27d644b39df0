package androidx.emoji2.text

import android.util.SparseArray

/**
 * A node of the emoji lookup tree: its children by code point and, at the end of a sequence, the
 * emoji [data]. [a] adds the emoji's code points from [start] to [end] below this node.
 */
class s_2(size: Int) {
    private val children = SparseArray<s_2>(size)
    var data: o_2? = null
        private set

    constructor() : this(1)

    fun a(metadata: o_2, start: Int, end: Int) {
        val codepoint = metadata.codepointAt(start)
        var node = children.get(codepoint)
        if (node == null) {
            node = s_2()
            children.put(codepoint, node)
        }
        if (end > start) {
            node.a(metadata, start + 1, end)
        } else {
            node.data = metadata
        }
    }
}
