package text.font

import app.media.FolderItem

/**
 * One folder scan (FolderScanner): the [files] of the page, newest first; [complete] set when the
 * page or the walk was cut short; the problems met; [retryable] when the root folder itself could
 * not be read and choosing it again may help.
 */
class NameSelection {
    var files: List<FolderItem> = emptyList()
    var complete = false
    var errors: List<String> = emptyList()
    var retryable = false

    /** The scan found no file and met problems (e.g. the root folder could not be opened). */
    val failed: Boolean get() = files.isEmpty() && errors.isNotEmpty()

    // The capture analysis' event suggestion as TaskReminderSection.applyCalendarState reads it.
    var title: String = ""
    var date: java.time.LocalDate? = null
    var hasEvent = false
    var suggestCalendar = false
}
