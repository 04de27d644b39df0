package app.assist.state

/** A social account seen on the screen: its [platform] (e.g. "instagram"), account [name] and profile [url] ("" when only written as text). */
data class PlatformTag(val platform: String, val name: String, val url: String)
