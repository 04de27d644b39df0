/*
 * Runs one of several numbered actions against a target passed in untyped, so a single Runnable
 * class can be posted for many jobs. run casts target to the type that kind expects, so a kind
 * paired with the wrong target fails with a ClassCastException when it runs. Most kinds make one
 * call: scrolling a view into view, dismissing a probe, banner or snackbar, finishing the
 * activity, refreshing a panel or hiding an overlay. The larger cases animate a checkmark, fetch
 * companies for an optional callback, rebuild the whole file-picker panel, and report keyguard
 * lock changes.
 */
package app.ui3

import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import app.action.ActivityPanel
import app.action.UndoBanner
import app.bubble.BubbleSignalHub
import app.bubble.SnackbarHost
import calendar.sync.AttachmentsView
import calendar.sync.FileListAdapter
import calendar.sync.FileListPanel
import app.company.CompanyRefresher
import app.calls.ConnectProbeTask
import app.feedback.CheckmarkView
import app.media.CancelledResult
import app.media.EmptyResult
import app.media.FileCategory
import app.media.FileListResult
import app.media.MessageResult
import app.media.PathResult
import app.media.SortOrder
import app.media.humanSize as formatFileSize
import app.media.KindedRef
import app.shortcut.SetupActionTask
import calendar.sync.ScreenSettings
import app.overlay2.OverlayController
import text.font.TypefaceApplier
import com.synoria.capture.ui.MainActivity

// Posted task: [kind] selects which action runs against [target].
class DispatchRunnable(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        // Any kind not listed here, whether below 0 or above 11, falls to the last branch and
        // dismisses a SnackbarHost.
        when (kind) {
            0 -> {
                // The rectangle is the view's own bounds in its local coordinates, so its parents
                // scroll until the whole view is visible; false lets that scroll animate rather
                // than jump.
                with(target as RecordKind) { view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), false) }
            }
            1 -> (target as ConnectProbeTask).dismiss(false)
            2 -> {
                val v = target as CheckmarkView
                // Animates progress from 0 to 1 over 220 ms and redraws on every frame.
                ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 220L
                    // The decelerating curve makes the fill start fast and slow down toward the
                    // end.
                    interpolator = DecelerateInterpolator()
                    addUpdateListener { v.progress = it.animatedValue as Float; v.invalidate() }
                    start()
                }
            }
            3 -> (target as MainActivity).finish()
            4 -> (target as ActivityPanel).host.controller.refresh()
            5 -> (target as UndoBanner).dismiss(true)
            6 -> target as TypefaceApplier
            7 -> {
                // The callback may be null, and then the fetched result is dropped.
                val latch = target as ((Result<Any?>) -> Unit)?
                val busy = CompanyRefresher.refreshing
                try {
                    val result = CompanyRefresher.fetchCompanies()
                    latch?.invoke(result)
                } finally {
                    // Running in finally resets the refreshing flag even when fetchCompanies or
                    // the callback throws, so a failure cannot leave it set.
                    busy.set(false)
                }
            }
            8 -> (target as AttachmentsView).render()
            // Rebuilds the file-picker panel from its state. The chooser bar and list area are
            // cleared, and the footer text and button are overwritten, so calling render again
            // after any state change is enough to redraw everything.
            9 -> with(target as FileListPanel) {
                actionBar.removeAllViews()
                // While the state is CancelledResult the folder-access prompt is shown instead, so
                // no chooser rows are built.
                if (state.viewState !is CancelledResult) {
                    // Group chooser only when there is more than one group.
                    @Suppress("UNCHECKED_CAST")
                    val groups = state.selection() as List<KindedRef>
                    if (groups.size > 1) {
                        actionBar.addView(
                            buildChipRow(groups.mapIndexed { i, g ->
                                ui.createRadioButton(g.label ?: g.kind.name, i == state.selectedIndex, g.label ?: g.kind.name) {
                                    state.selectedIndex = i
                                    render()
                                }
                            }),
                            ui.createLayoutParams(bottomMargin = 4)
                        )
                    }
                    val rootOptions = listOf(
                        "All" to setOf(FileCategory.IMAGE, FileCategory.DOCUMENT, FileCategory.AUDIO),
                        "Photos" to setOf(FileCategory.IMAGE),
                        "Documents" to setOf(FileCategory.DOCUMENT),
                        "Audio" to setOf(FileCategory.AUDIO),
                    )
                    actionBar.addView(
                        buildChipRow(rootOptions.map { (label, kinds) ->
                            ui.createRadioButton(label, state.enabledTypes == kinds, "Show $label") {
                                state.enabledTypes = kinds
                                render()
                                // A category change alters which files are found, so it rescans.
                                // Group and time range changes don't.
                                scan()
                            }
                        }),
                        ui.createLayoutParams(bottomMargin = 4)
                    )
                    // SINCE_FIRST_MESSAGE is only offered when startMillis is set.
                    val orderOptions = SortOrder.values()
                        .filter { it != SortOrder.SINCE_FIRST_MESSAGE || state.startMillis > 0 }
                        .map { order ->
                            ui.createRadioButton(order.label, state.timeRange == order, order.label) {
                                // The files already scanned are filtered again for the range.
                                SetupActionTask(this, 17, order)()
                            }
                        }
                    actionBar.addView(
                        buildChipRow(orderOptions),
                        ui.createLayoutParams(bottomMargin = 4)
                    )
                }

                // The list area is cleared and then gets a single child that matches the current
                // view state.
                listHolder.removeAllViews()
                when (val s = state.viewState) {
                    is EmptyResult -> {
                        // The spinner's text is a polite live region, so screen readers announce
                        // it without interrupting other speech.
                        listHolder.addView(
                            LinearLayout(context).apply {
                                orientation = LinearLayout.VERTICAL
                                gravity = Gravity.CENTER
                                addView(ProgressBar(context))
                                addView(ui.createLabel("Looking for files…", 14f, (ui.payload as ScreenSettings).hint).apply {
                                    gravity = Gravity.CENTER
                                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                                }, ui.createLayoutParams(topMargin = 8))
                            }
                        )
                    }
                    is FileListResult -> listHolder.addView(
                        ListView(context).apply {
                            divider = null
                            isVerticalScrollBarEnabled = true
                            clipToPadding = false
                            // The adapter gets this panel plus the files and the complete flag
                            // from the result.
                            adapter = FileListAdapter(this@with, s.files, s.complete)
                        }
                    )
                    is CancelledResult -> listHolder.addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            val p = ui.toPixels(8)
                            setPadding(p, ui.toPixels(16), p, ui.toPixels(16))

                            addView(ui.createLabel("Show your WhatsApp files here", 17f).also { ViewCompat.setAccessibilityHeading(it, true) })

                            addView(ui.createLabel(
                                "Android will ask you once to allow this app to look inside the WhatsApp Media folder. " +
                                "The app only reads it, only while this list is open, and copies nothing. " +
                                "You can take the permission back at any time in Settings.",
                                14f, (ui.payload as ScreenSettings).hint
                            ), ui.createLayoutParams(topMargin = 8, bottomMargin = 14))

                            val folders = listOf(
                                "Choose the WhatsApp folder",
                                "Choose the WhatsApp Business folder",
                                "Choose another folder"
                            )

                            // Only the first folder choice is created checked; each choice runs
                            // its own folder picker when tapped.
                            addView(ui.createCheckableView(folders[0], true, "Choose the WhatsApp folder") { chooseWhatsAppFolder() }, ui.createLayoutParams(bottomMargin = 8))
                            addView(ui.createCheckableView(folders[1], false, "Choose the WhatsApp Business folder") { chooseWhatsAppBusinessFolder() }, ui.createLayoutParams(bottomMargin = 8))
                            addView(ui.createCheckableView(folders[2], false, "Choose another folder") { chooseOtherFolder() })
                        }
                    )
                    is MessageResult -> listHolder.addView(
                        buildInfoRow(s.title, s.message, null, null)
                    )
                    is PathResult -> listHolder.addView(
                        buildInfoRow(
                            "Cannot read the folder", s.path,
                            "Choose the folder again"
                        ) { chooseFolderAgain(s) }
                    )
                }
                // The number of selected files is the size of the map in the second component of
                // stateFlow.
                val addWord = state.stateFlow.second.size
                summaryView.text = when {
                    addWord == 0 -> "Tick the files to attach"
                    else -> {
                        val count = if (addWord == 1) "1 file selected" else "$addWord files selected"
                        // Entries with a negative size count as zero in the total.
                        val sizes = state.stateFlow.second.values.sumOf { it.media.size.coerceAtLeast(0L) }
                        // Room left under the cap of 20 counts existing attachments plus the
                        // current selection. For example, 15 attachments and 5 selected give 0 and
                        // add " · limit reached", and a total above 20 is also clamped to 0.
                        val remaining = (20 - state.attachments.count() - state.stateFlow.second.size).coerceAtLeast(0)
                        "$count · ${formatFileSize(sizes)}" + if (remaining == 0) " · limit reached" else ""
                    }
                }
                addButton.text = when (addWord) {
                    0 -> "Add files"
                    1 -> "Add 1 file"
                    else -> "Add $addWord files"
                }
                // With nothing selected the button is disabled and dimmed to 45% opacity.
                val enabled = addWord > 0
                addButton.isEnabled = enabled
                addButton.alpha = if (enabled) 1f else 0.45f
                // The listener captures the count from this render, so render must run again after
                // the selection changes for addSelected to receive the current count.
                addButton.setOnClickListener { addSelected(addWord) }
                // The description repeats the button text so screen readers hear the same count.
                addButton.contentDescription = when (addWord) {
                    0 -> "Add files"
                    1 -> "Add 1 file"
                    else -> "Add $addWord files"
                }
            }
            10 -> (target as OverlayController).hideOverlay()
            11 -> with(target as BubbleSignalHub) {
                // Lock state is only polled while the hub is both started and interactive;
                // otherwise keyguardLocked keeps its last value.
                if (started && interactive) {
                    val locked = keyguardManager.isKeyguardLocked
                    // The callback fires only when the lock state actually changes.
                    if (locked != keyguardLocked) {
                        keyguardLocked = locked
                        callback()
                    }
                }
            }
            else -> (target as SnackbarHost).dismiss()
        }
    }
}
