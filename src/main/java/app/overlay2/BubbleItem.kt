package app.overlay2

/** One entry of the bubble's menu: which action it runs and, for a SHORTCUT entry, the shortcut's id. */
class BubbleItem(val itemId: ActionId, val shortcutId: String?)
