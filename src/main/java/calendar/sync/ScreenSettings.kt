package calendar.sync

/** The theme colours CalendarStore's views are drawn with. */
internal data class ScreenSettings(
    val primary: Int,
    val primaryText: Int,
    val selected: Int,
    val background: Int,
    val divider: Int,
    val hint: Int,
    val danger: Int,
    val inactive: Int,
    val backdrop: Int,
    val outline: Int,
    val icon: Int,
    val ripple: Int,
) {
    /** A panel's fill, text and border colours: surface, main text, outline. */
    val fillColor: Int get() = background
    val textColor: Int get() = primaryText
    val strokeColor: Int get() = outline
}
