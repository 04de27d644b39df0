package app.util

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import app.assist.state.ChatLine

/** Snapshots of the accessibility tree, and the way back from a snapshot to its live node. */
object AccessibilityNodes {
    /** Nodes this deep are not followed further. */
    private const val MAX_DEPTH = 40

    /** A snapshot of [node] and its subtree; nodes entirely below [screenHeight] are left out. */
    fun toNodeSnapshot(node: AccessibilityNodeInfo, screenHeight: Int, depth: Int): ChatLine {
        val r = Rect()
        node.getBoundsInScreen(r)
        val children = ArrayList<ChatLine>()
        if (depth < MAX_DEPTH) {
            for (i in 0 until node.childCount) {
                val child = node.getChild(i) ?: continue
                val cr = Rect()
                child.getBoundsInScreen(cr)
                if (cr.top >= screenHeight) continue
                children.add(toNodeSnapshot(child, screenHeight, depth + 1))
            }
        }
        val text = (node.text ?: node.contentDescription)?.toString().orEmpty()
        return ChatLine(text, node.viewIdResourceName.orEmpty(), r.left, r.top, r.right, r.bottom, node.isClickable, children)
    }

    /** The live node under [root] with the text and bounds of [target], or null. */
    fun findNode(target: ChatLine, root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val r = Rect()
        root.getBoundsInScreen(r)
        val text = (root.text ?: root.contentDescription)?.toString().orEmpty()
        if (text == target.text && r.left == target.left && r.top == target.top &&
            r.right == target.right && r.bottom == target.bottom
        ) return root
        for (i in 0 until root.childCount) {
            val child = root.getChild(i) ?: continue
            findNode(target, child)?.let { return it }
        }
        return null
    }
}
