package app.assist.state

/** A snapshot of one on-screen node: its text, its bounds in screen pixels and its children. */
class ChatLine(
    val text: String,
    val viewId: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val clickable: Boolean,
    val children: List<ChatLine>,
) {
    /** This node and every node below it, in pre-order. */
    fun allNodes(): List<ChatLine> {
        val out = ArrayList<ChatLine>()
        fun walk(n: ChatLine) {
            out.add(n)
            n.children.forEach(::walk)
        }
        walk(this)
        return out
    }
}
