package app.ui3

/**
 * What a SettingsRow shows at its end. StateFlag.INACTIVE is a chevron, StateFlag.ACTIVE a check
 * mark, ToggleState a switch, ViewState a custom view, and IconColor nothing.
 */
abstract class Accessory {
    // Getters, not fields: the subclasses' own static set-up runs through this class first.
    companion object {
        @JvmStatic val Chevron: Accessory get() = StateFlag.INACTIVE
        @JvmStatic val CHEVRON: Accessory get() = StateFlag.INACTIVE
        @JvmStatic val Navigational: Accessory get() = StateFlag.INACTIVE
        @JvmStatic val Check: Accessory get() = StateFlag.ACTIVE
        @JvmStatic val None: Accessory get() = IconColor

        /** A switch starting at [checked]; [onChange] gets the new state. */
        @JvmStatic
        fun ToggleState(checked: Boolean, onChange: (Boolean) -> Unit): Accessory =
            app.ui3.ToggleState(checked, onChange)
    }
}

/** The empty accessory, and the tile hues under the names some rows pass. */
object IconColor : Accessory() {
    @JvmField val NONE: Accessory = this
    @JvmField val Blue = AccentColor.Blue
    @JvmField val Gray = AccentColor.Gray
    @JvmField val Green = AccentColor.Green
    @JvmField val Purple = AccentColor.Purple
    @JvmField val Orange = AccentColor.Orange
    @JvmField val Red = AccentColor.Red
}

// The same accessories under the names other rows use.
val NoAccessory: Accessory get() = IconColor
val TrailingNone: Accessory get() = IconColor
val EmptyTrailing: Accessory get() = IconColor
val ChevronAccessory: Accessory get() = StateFlag.INACTIVE
val TrailingChevron: Accessory get() = StateFlag.INACTIVE
val CheckAccessory: Accessory get() = StateFlag.ACTIVE

object Marks {
    @JvmField val CHECK: Accessory = StateFlag.ACTIVE
    @JvmField val CHEVRON: Accessory = StateFlag.INACTIVE
}

object RowAccessory {
    /** A row that can be opened. */
    @JvmField val Default: Accessory = StateFlag.INACTIVE
    @JvmField val DISCLOSURE: Accessory = StateFlag.INACTIVE
    /** A row that cannot be opened shows nothing. */
    @JvmField val Inactive: Accessory = IconColor
}

object RowTrailing {
    @JvmField val Chevron: Accessory = StateFlag.INACTIVE
}

object IconName {
    @JvmField val CHEVRON: Accessory = StateFlag.INACTIVE
}
val CheckedFlag: Accessory get() = StateFlag.ACTIVE
val UncheckedFlag: Accessory get() = IconColor
val NoFlag: Accessory get() = IconColor

/** The switch accessory under the name the company picker uses. */
typealias Toggle = ToggleState
typealias ToggleCallback = ToggleState
