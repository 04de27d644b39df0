package app.domain

/** One row of a check list: its record [id] and whether it is [checked]. */
class CheckItem(val id: Long, val checked: Boolean)
