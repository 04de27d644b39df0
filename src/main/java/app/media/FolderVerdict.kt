package app.media

/** How well a granted folder fits: the media folder itself, usable, or too wide to list. */
enum class FolderVerdict { GOOD, OK, TOO_BROAD }
