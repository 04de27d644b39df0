package app.rules

/** A fired rule and its changes. */
data class Fired(val id: String, val name: String, val changes: ArrayList<ContentItem>)
