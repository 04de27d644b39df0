package app.overlay2

/**
 * The items of the bubble's menu. The order matters: the menu runs the built-in items by ordinal
 * (0 to 10); SHORTCUT and HIDE are handled apart. Usage counts are stored as "use_<name>".
 */
enum class ActionId {
    NEW_CAPTURE,
    ADD_SCREEN,
    FIND,
    CREATE,
    MY_DAY,
    CALLS,
    MANUAL_LEAD,
    BUBBLE_SETTINGS,
    SHOW_NOW,
    SETTINGS,
    NONE,
    SHORTCUT,
    HIDE,
}
