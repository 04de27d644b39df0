package app.media

import java.time.LocalDate

/** What the media list shows; MediaListViewModel.viewState holds one. */
sealed class ContentState {
    companion object {
        /** The [items] of [enabledTypes] added since [sinceMillis] whose name holds [query]. */
        fun filterFiles(items: List<FolderItem>, enabledTypes: Set<*>, sinceMillis: Long, query: String): List<FolderItem> =
            app.media.filterFiles(items, enabledTypes, sinceMillis, query)
    }
}

/** The folder is being read. */
object EmptyResult : ContentState()

/** No folder can be read yet: the user is asked to choose one. */
object CancelledResult : ContentState()

/** The files, in day groups. */
class FileListResult(val files: List<FileGroup>, val complete: Boolean) : ContentState()

/** The folder at [path] could not be read; [path] carries the reason shown. */
class PathResult(val path: String) : ContentState()

/** A titled message in place of the list. */
typealias MessageResult = PromptItem

/** The message shown when the type or time filter hides every file: a filter change rebuilds it. */
typealias Category = PromptItem

/** The files added on [day], under [label]. */
class FileGroup(val label: String, val day: LocalDate, val files: List<FolderItem>)
