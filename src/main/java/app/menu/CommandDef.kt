package app.menu

/**
 * A fixed palette command: its [id], the record type it creates ([model], null for none), the
 * [title] and [icon] shown, the [keywords] it is found by, and for the app's own commands the
 * [marker] that runs it.
 */
class CommandDef(
    val id: String,
    val model: String?,
    val title: String,
    val icon: String,
    val keywords: List<String>,
    val marker: Marker? = null,
)
