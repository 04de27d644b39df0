package calendar.sync

import app.media.FolderItem

/** A day header of the picker's file list; tapping it ticks all its [files]. */
class HeaderItem(val label: String, val files: List<FolderItem>)
