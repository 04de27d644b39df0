package app.widget

/**
 * One entry of the share list: a workspace shortcut (run through [onInvoke]) or a launcher share
 * target ([intentData] holds its share categories).
 */
data class ShortcutSpec(
    val id: String,
    val shortLabel: String,
    val longLabel: String,
    val iconResId: Int,
    val iconKind: String,
    val intentAction: String?,
    val intentData: Set<String>? = null,
    val drawableResId: String? = null,
    val tint: String? = null,
    val onInvoke: ((Any?) -> Any?)? = null,
)
