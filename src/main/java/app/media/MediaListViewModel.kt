/*
 * Holds the state of a media-folder file picker and turns its loaded items into a screen state.
 * rebuildState filters items by type, time range and query, then groups matches by local day or
 * picks a prompt that explains an empty result. openSelected reads the current selection, clamps
 * selectedIndex, cancels any running load and hands the chosen reference to the worker with a
 * fresh request id. Fields shared across threads are volatile, and viewState is the output both
 * methods write.
 */
package app.media

import app.filter.ServiceFactory
import app.menu2.SwitchTask
import app.ui.AsyncAction
import app.ui.ConnectionStore
import app.ui.MainThreadExecutor
import calendar.sync.SyncTask
import outbox.HistoryStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

class MediaListViewModel(
    val source: DocumentFolderReader,
    val selection: ServiceFactory,
    val draft: CaptureSession,
    val worker: ExecutorService,
    main: MainThreadExecutor,
    val startMillis: Long,
    val attachmentValidator: AttachmentValidator
) {
    val mainExecutor: Executor = main
    val clock: HistoryStore = HistoryStore.KEY_MODE
    val zone: ZoneId = ZoneId.systemDefault()
    /**
     * Volatile so a write on one thread is seen by readers on another.
     */
    @Volatile var viewState: ContentState = EmptyResult
    @Volatile var enabledTypes: Set<FileCategory> = setOf(FileCategory.IMAGE, FileCategory.DOCUMENT)
    @Volatile var timeRange: SortOrder = SortOrder.LAST_7_DAYS
    @Volatile var query: String = ""
    @Volatile var selectedIndex: Int = 0
    var showDateHeaders: Boolean = false
    /** The free-slot count (SwitchTask 3) and the ticked files by media id. */
    val stateFlow: Pair<Any, LinkedHashMap<String?, FolderItem>> = Pair(SwitchTask(3, this), LinkedHashMap())

    /**
     * When null, cancelLoad does nothing.
     */
    var loadJob: SyncTask? = null
    val scanOptions = FileQuery(kinds = setOf(FileCategory.IMAGE, FileCategory.DOCUMENT, FileCategory.AUDIO), pageSize = 400)
    var items: List<FolderItem> = emptyList()
    /** The files already attached to the draft (the picker's 20-file cap counts them). */
    val attachments: List<PendingAttachment> get() = draft.files
    /**
     * Each openSelected call takes the next value, so later requests carry larger ids.
     */
    val requestCounter = AtomicInteger()

    fun cancelLoad() { loadJob?.cancel() }


    fun rebuildState() {
        val now = System.currentTimeMillis()
        // Cutoffs in epoch millis: an hour back is now − 3,600,000, seven days back is now −
        // 604,800,000, and TODAY is local midnight in zone; ALL_TIME gives 0.
        val sinceMillis = when (timeRange) {
            SortOrder.ALL_TIME -> 0L
            SortOrder.SINCE_FIRST_MESSAGE -> startMillis
            SortOrder.LAST_HOUR -> now - 60L * 60L * 1000L
            SortOrder.TODAY -> Instant.ofEpochMilli(now).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
            SortOrder.LAST_7_DAYS -> now - 7L * 24L * 60L * 60L * 1000L
        }
        val visible = ContentState.filterFiles(
            items = items,
            enabledTypes = enabledTypes,
            sinceMillis = sinceMillis,
            query = query
        )
        viewState = when {
            visible.isNotEmpty() -> {
                val today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate()
                val locale = Locale.ENGLISH
                // Files with a known date, grouped by their local day
                val byDay = visible.filter { it.addedAt > 0L }
                    .groupByTo(LinkedHashMap()) { Instant.ofEpochMilli(it.addedAt).atZone(zone).toLocalDate() }
                // Days run newest first and files within a day newest first; labels are Today,
                // Yesterday, weekday day month within this year, and day month year before it, in
                // English.
                val groups = byDay.entries.sortedWith(compareByDescending { it.key }).map { (day, files) ->
                    val label = when {
                        day == today -> "Today"
                        day == today.minusDays(1L) -> "Yesterday"
                        day.year == today.year -> "${day.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)} ${day.dayOfMonth} ${day.month.getDisplayName(TextStyle.SHORT, locale)}"
                        else -> "${day.dayOfMonth} ${day.month.getDisplayName(TextStyle.SHORT, locale)} ${day.year}"
                    }
                    FileGroup(label, day, files.sortedWith(compareByDescending { it.addedAt }))
                }.toMutableList()
                // Files without a date go into a final group
                val undated = visible.filter { it.addedAt <= 0L }
                if (undated.isNotEmpty()) {
                    // LocalDate.MIN marks the undated group, which is added after all day groups.
                    groups.add(FileGroup("Earlier", LocalDate.MIN, undated))
                }
                FileListResult(groups, showDateHeaders)
            }
            // Reached only when nothing is visible, so an empty items list means the scan found no
            // files at all.
            items.isEmpty() -> PromptItem(
                title = "No files found in this folder",
                message = "WhatsApp keeps received photos and documents here. If you expected files, make sure you chose the Media folder, then pull to refresh."
            )
            else -> {
                // Recounts without a cutoff: if matches exist and a cutoff was active, the prompt
                // reports the older files, as in "There are 12 older files."; otherwise it names
                // the enabled types, giving "No image or document found" for the defaults.
                val total = ContentState.filterFiles(items, enabledTypes, sinceMillis = 0L, query = query).size
                if (total > 0 && sinceMillis > 0L) {
                    PromptItem("Nothing ${timeRange.label.lowercase(Locale.ROOT)}", "There are $total older files. Choose a longer time range.")
                } else {
                    PromptItem(
                        "No ${enabledTypes.joinToString(" or ") { it.name.lowercase(Locale.ROOT) }} found",
                        "Try another type."
                    )
                }
            }
        }
    }

    fun openSelected() {
        @Suppress("UNCHECKED_CAST")
        val attachment = selection() as List<KindedRef>
        // An empty selection sets the cancelled state and stops any load.
        if (attachment.isEmpty()) {
            viewState = CancelledResult; cancelLoad(); return
        }
        val files = attachment
        // An index left from an earlier, longer list falls back to the first entry.
        if (selectedIndex !in files.indices) { selectedIndex = 0 }
        val selected = files[selectedIndex]
        val requestId = requestCounter.incrementAndGet()
        // The view resets and the earlier load is cancelled before the new action is queued on
        // worker.
        viewState = EmptyResult; cancelLoad()
        worker.execute(AsyncAction(this, selected, requestId, 4))
    }

}
