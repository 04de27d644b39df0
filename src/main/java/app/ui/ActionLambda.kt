/*
 * Packs several unrelated two-argument callbacks into one class. The payload is cast to a
 * different type for each kind, and the two arguments are cast the same way, so a caller must pass
 * exactly the types that its kind expects or the cast throws. Kinds 0 to 6 act on screens and
 * return Unit. Kind 7 and the default kind are search helpers: they return a Pair of match start
 * and match length, or null when nothing is found.
 */
package app.ui

import app.form.AppSettings
import app.menu.ItemList
import app.menu.MenuBuilder
import app.shortcut.ShortcutsPage
import app.ui3.TabStrip
import app.util.OverlayBootstrap
import com.synoria.capture.ui.MainActivity
import outbox.DraftData
import outbox.LambdaDispatcher
import java.time.LocalDate

/**
 * Two-argument callbacks, chosen by [kind].
 * kind 0 shows the overlay for a draft from the home screen's activity.
 * kind 1 shows the overlay for a draft from [MainActivity].
 * kind 2 hands a to-do title (blank becomes "To-do") and its date to the reminder's calendar row.
 * kind 3 reports the result of refreshing the apps and redraws the search page.
 * kind 4 applies new tab labels, if any, and selects a tab.
 * kind 5 releases the "_ak" key of a removed draft once no remaining draft uses it.
 * kind 6 moves a shortcut in the editor and updates the page.
 * kind 7 finds the first of several chars from a start index (match start, length 1).
 * Any other kind finds the first of several strings from a start index (match start, match length).
 */
class ActionLambda(
    private val kind: Int,
    private val payload: Any?
) : (Any?, Any?) -> Any? {

    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        when (kind) {
            0 -> {
                val home = this.payload as HomeScreen
                val fabState = arg1 as DraftData
                val fabRegion = arg2 as ByteArray
                OverlayBootstrap.showOverlay(home.host.context, fabState, fabRegion)
                return Unit
            }
            1 -> {
                val activity = this.payload as MainActivity
                val fabState = arg1 as DraftData
                val fabRegion = arg2 as ByteArray
                OverlayBootstrap.showOverlay(activity, fabState, fabRegion)
                return Unit
            }
            2 -> {
                val reminder = this.payload as TaskReminderSection
                val createdId = arg1 as String
                val dueDate = arg2 as LocalDate
                // Any blank title, including one made only of spaces, is replaced with "To-do"
                // before it reaches the calendar row.
                var calendarName = createdId
                if (calendarName.isBlank()) {
                    calendarName = "To-do"
                }
                // If the reminder has no calendar row, the safe call does nothing.
                reminder.calendarRow?.onToggle(true, calendarName, dueDate, "To-Do")
                return Unit
            }
            3 -> {
                val page = this.payload as SearchPage
                val loaded = arg1 as ItemList?
                val failMessage = arg2 as String?
                if (loaded != null) {
                    val appsLoaded = loaded.items
                    val previous = page.host
                    // For a count of 12 and new items ["Sales"], the title becomes "Apps
                    // refreshed: 12 found, new: Sales"; with no new items it stops after "found".
                    var summary = "Apps refreshed: ${loaded.count} found"
                    if (!appsLoaded.isEmpty()) {
                        val names = appsLoaded.joinToString()
                        summary = "$summary, new: $names"
                    }
                    previous.setTitle(summary)
                    // The visible menu items are rebuilt from the nav store with the hidden ones
                    // filtered out, and then the results are drawn again.
                    page.favourites = MenuBuilder.getVisibleMenuItems(page.act.navStore.getItems(), AppSettings.settings.apps)
                    page.render()
                } else {
                    page.host.setTitle(failMessage ?: "Could not read the apps.")
                }
                return Unit
            }
            4 -> {
                val strip = this.payload as TabStrip
                val selectedPosition = arg1 as Int
                val newTabs = arg2 as List<String>?
                if (newTabs != null) {
                    // A null label list keeps the current labels, but a tab is selected in every
                    // case.
                    strip.setLabels(newTabs)
                }
                strip.selectTab(selectedPosition, false)
                return Unit
            }
            5 -> {
                val dispatcher = this.payload as LambdaDispatcher
                val draft = arg1 as DraftData
                val preExisting = arg2 as List<DraftData>
                // A missing or blank "_ak" value means there is nothing to release.
                val rawAk = draft.extras.get("_ak") as String?
                val ak = if (rawAk != null && !rawAk.isBlank()) rawAk else null
                // The key is cancelled only when no draft in the remaining list still carries the
                // same "_ak".
                if (ak != null && preExisting.none { it.extras.get("_ak") == ak }) {
                    // runCatching swallows any failure from cancel, so an error there never
                    // reaches the caller.
                    runCatching { dispatcher.invoke(ak) }
                }
                return Unit
            }
            6 -> {
                val page = this.payload as ShortcutsPage
                val displayColumn = arg1 as Int
                val targetColumn = arg2 as Int
                // The move is applied to the editor first, and only then is undoLastChange called
                // on the page.
                page.editor.moveShortcut(displayColumn, targetColumn)
                page.undoLastChange()
                return Unit
            }
            7 -> {
                val needle = this.payload as CharArray
                val haystack = arg1 as CharSequence
                val start = arg2 as Int
                // Case-sensitive search: for needle ['b','c'], haystack "abc" and start 0, the
                // result is Pair(1, 1).
                val idx = haystack.indexOfAny(needle, start, false)
                return if (idx >= 0) Pair(idx, 1) else null
            }
            else -> {
                val needles = this.payload as List<String>
                val haystack2 = arg1 as CharSequence
                val start2 = arg2 as Int
                var hit: Pair<Int, String>? = null
                // With a single needle, a plain indexOf from the start index is enough.
                if (needles.size == 1) {
                    val singleNeedle = needles.single()
                    val idx2 = haystack2.indexOf(singleNeedle, start2, false)
                    if (idx2 >= 0) {
                        hit = Pair(idx2, singleNeedle)
                    }
                } else {
                    // A negative start is clamped to 0 before scanning.
                    val i = if (start2 < 0) 0 else start2
                    // The scan runs up to and including the length, and at each position the first
                    // needle in list order that matches wins, not the longest: for needles
                    // ["ab","abc"] in "xabc" the hit is at position 1 with "ab".
                    for (pos in i..haystack2.length) {
                        val match = needles.firstOrNull({
                            it.regionMatches(0, haystack2, pos, it.length, false)
                        })
                        if (match != null) {
                            hit = Pair(pos, match)
                            break
                        }
                    }
                }
                // The matched string is reduced to its length, so both search kinds return the
                // same shape: Pair(start, length).
                val resultInt = if (hit != null) Pair(hit.first, hit.second.length) else null
                return resultInt
            }
        }
    }
}
