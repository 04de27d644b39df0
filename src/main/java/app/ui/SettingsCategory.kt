package app.ui

/** One section of the settings list; [ids] names its items in order. */
class SettingsCategory(
    val id: String,
    val title: String,
    val subtitle: String,
    val ids: List<String>,
    val primary: Boolean,
)
{
    /** The section's [id] as the key of an open group (ToggleAction2 reads it). */
    @JvmField val key: String = id
}
