/*
 * Builds a drawable view of Google Tasks: the available lists and the open and completed tasks of
 * the selected list. load reads the cached lists from prefs, fetches the lists, saves them, marks
 * the account connected, resets listId to "@default" if it vanished, pages through the tasks and
 * splits them, then stores the result in currentList. On a TasksException it maps the error
 * through toErrorState and returns either the previous snapshot marked stale or an empty one with
 * the cached lists. listId and currentList are the mutable state shared by load and withError.
 */
package app.tasks2

import app.form.PrefStore
import app.reminder.ActivityComparator
import app.util.ComparableUtils
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Composes the task list: the display lists and the tasks of the selected list, loaded from
 * Google, keeping the last loaded state for when a load fails.
 */
class TasksRepository(private val gw: TasksGateway) {

    /** Supplies today's date. */
    private val clock: () -> LocalDate = { LocalDate.now() }

    /** The list currently being viewed. The open task list belongs to this one list. */
    var listId: String = "@default"

    /**
     * Only a successful load sets this, and the failure path and withError read it as the
     * fallback.
     */
    var currentList: TaskListSnapshot? = null

    /** The due date a free-text string refers to, or null when there is none or it can't be read. */
    fun parseDueDate(s: String): LocalDate? =
        when (s.trim().lowercase(Locale.ROOT)) {
            "" -> null

            "today" -> {
                // This is evaluated on each call, so "today" follows the current date.
                clock()
            }

            "tomorrow" -> {
                clock().plusDays(1)
            }

            else -> {
                // Other text must be an ISO year-month-day date for LocalDate.parse, and anything
                // else becomes null.
                try {
                    if (s.isBlank()) {
                        null
                    } else {
                        LocalDate.parse(s.trim())
                    }
                } catch (e: DateTimeParseException) {
                    null
                }
            }
        }

    /** [load], as RefreshSuspend's Java body calls it. */
    fun loadAll(): TaskListSnapshot = load()

    /** Loads the lists and the tasks of the selected list. Always returns something drawable. */
    fun load(): TaskListSnapshot {
        // The cached lists are read before any network call, so the failure path still has lists
        // to show.
        val prefs =
            gw.prefs

        val client =
            gw.client

        val list =
            prefs.readLists()

        return try {
            val listed =
                client.listTaskLists()

            // Lists are saved and the connected flag set only after listTaskLists succeeds.
            prefs.saveLists(
                listed
            )

            prefs.setConnected(
                true
            )

            // Fall back to the default list when the selected one is no longer listed.
            if (listed.none { it.id == listId }) {
                // The reset persists in listId for later loads and for withError.
                if (listId != "@default") {
                    listId = "@default"
                }
            }

            val allItems =
                ArrayList<GTask>(
                )

            var token: String? =
                null

            val firstPage =
                client.listTasksPage(
                    listId,
                    null,
                    token
                )

            allItems.addAll(
                firstPage.items
            )

            token =
                firstPage.nextPageToken

            // The pre-increment lets extra pages run while iterations goes 1 through 9. On the
            // tenth check ++ gives 10 and the loop stops, so one plus nine pages are fetched and
            // any later pages are left unloaded.
            var iterations =
                0

            // At most ten pages in total.
            while (
                token != null &&
                ++iterations < 10
            ) {
                val nextPage =
                    client.listTasksPage(
                        listId,
                        null,
                        token
                    )

                allItems.addAll(
                    nextPage.items
                )

                token =
                    nextPage.nextPageToken
            }

            val split =
                splitOpenAndCompleted(
                    allItems
                )

            val snapshot =
                TaskListSnapshot(
                    lists = listed,
                    listId = listId,
                    open =
                        split.first,
                    completed =
                        split.second
                )

            // Only a fully successful load replaces currentList.
            currentList =
                snapshot

            snapshot
        } catch (e: TasksException) {
            val err =
                toErrorState(
                    e
                )

            val prior =
                currentList

            // A NOT_CONNECTED error discards the prior snapshot, so the user does not see tasks
            // from a disconnected account. Exceptions other than TasksException are not caught
            // here.
            if (
                prior != null &&
                err.kind != GoogleErrorKind.NOT_CONNECTED
            ) {
                TaskListSnapshot(
                    lists = prior.lists,
                    listId = prior.listId,
                    open = prior.open,
                    completed = prior.completed,
                    stale = true,
                    error = err
                )
            } else {
                // This uses the lists read from prefs at the start, not any fetched during this
                // call.
                TaskListSnapshot(
                    lists = list,
                    listId = listId,
                    open = emptyList(),
                    completed = emptyList(),
                    stale = false,
                    error = err
                )
            }
        }
    }

    fun toErrorState(
        e: TasksException
    ): TasksProblem =
        when (
            e.kind
        ) {
            // This has a side effect: the stored connected flag is cleared. Each default message
            // is used only when the exception message is null.
            ErrorCode.NOT_CONNECTED -> {
                gw.prefs.setConnected(
                    false
                )

                TasksProblem(
                    GoogleErrorKind.NOT_CONNECTED,
                    e.message
                        ?: "Connect Google Tasks."
                )
            }

            ErrorCode.OFFLINE,
            ErrorCode.TIMEOUT -> {
                TasksProblem(
                    GoogleErrorKind.OFFLINE,
                    e.message
                        ?: "Cannot reach Google."
                )
            }

            ErrorCode.NOT_SET_UP -> {
                TasksProblem(
                    GoogleErrorKind.NOT_SET_UP,
                    e.message
                        ?: "The Google Tasks API is not turned on."
                )
            }

            else -> {
                TasksProblem(
                    GoogleErrorKind.OTHER,
                    e.message
                        ?: "Google Tasks failed."
                )
            }
        }

    /**
     * Unlike load's failure path, this keeps the prior snapshot even for NOT_CONNECTED and does
     * not touch prefs. stale is true exactly when a prior snapshot exists.
     */
    fun withError(
        err: TasksProblem
    ): TaskListSnapshot {
        val prior =
            currentList

        return TaskListSnapshot(
            lists =
                prior?.lists
                    ?: gw.prefs.readLists(),
            listId =
                prior?.listId
                    ?: listId,
            open =
                prior?.open
                    ?: emptyList(),
            completed =
                prior?.completed
                    ?: emptyList(),
            stale =
                prior != null,
            error = err
        )
    }

    companion object {
        fun splitOpenAndCompleted(
            allItems: ArrayList<GTask>
        ): Pair<List<GTask>, List<GTask>> {
            // Open means any status other than exactly "completed". These tasks are ordered by
            // ComparableUtils.requireAll with three keys: whether due is missing, the due value,
            // and the lowercase title.
            val open =
                allItems
                    .filter {
                        it.status != "completed"
                    }
                    .sortedWith(
                        ComparableUtils.requireAll<GTask>(
                            { it.due == null },
                            { it.due },
                            { it.title.lowercase(Locale.ROOT) }
                        )
                    )

            // Completed tasks are ordered by ActivityComparator(4), which is separate from the
            // open-task ordering.
            val completed =
                allItems
                    .filter {
                        it.status == "completed"
                    }
                    .sortedWith(
                        ActivityComparator(4)
                    )

            return Pair(
                open,
                completed
            )
        }
    }
}
