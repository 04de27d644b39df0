/*
 * Turns taps on many different views into app actions through one listener class, where the kind
 * number picks the branch. Each handler carries three untyped slots (target, state and extra), and
 * its branch casts them to the types it needs. The creator must therefore pair each kind with
 * objects of exactly those types, or the tap throws a ClassCastException. Branches reach capture
 * state on ScreenController, search and tag views, the overlay service and bubble, shortcut
 * settings and the undo banner, and most begin with a haptic pulse on the tapped view.
 */
package app.actions

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.action.UndoBanner
import bubble.ActivityController2
import app.handover.HandoverCallback
import app.calls.ActionTask
import app.calls.DispatchLambda
import app.calls.OverlayAction
import com.synoria.capture.assist.AssistSetupScreen
import com.synoria.capture.assist.CaptureMode
import com.synoria.capture.service.OverlayService
import app.rules.FieldInfo
import app.home.InsightsScreen
import app.overlay2.ActionId
import app.overlay2.BubbleItem
import app.overlay2.OverlayController
import app.capture.model.ErrorCard
import app.capture.model.IdNameRecord as RuleEditor
import app.capture.model.SessionManager
import overlay.AssistOverlay
import app.odoo.sync.ItemKind
import app.odoo.sync.BubbleState as PanelMode
import app.odoo.sync.ScanTrigger
import app.settings2.CaptureHub
import app.shortcut.BaseScreen
import app.shortcut.ShortcutScreen
import app.shortcut.ShortcutsPage
import app.shortcut2.ResolvedShortcut
import app.shortcut2.ShortcutStore
import app.assist.state.FileRow as ListItem
import app.assist.state.OverlayPanel
import app.tasks2.ActionRunnable
import app.text2.NumberParser
import app.ui.ActivityForm
import app.ui.Navigator
import app.ui.PhoneLookupPanel
import app.ui.RecordRef
import app.ui.SafetyPage
import app.ui.ScreenPage
import app.ui.SearchFieldView
import app.ui.TagSearchView
import app.util.ExceptionUtils
import app.util.HapticFeedback
import app.ui3.OverflowMenu
import app.ui3.ThemedViews

/**
 * Kinds 0 to 14 have their own branches, and every other value, negatives included, falls through
 * to the bubble-item branch at the end.
 */
class ClickHandler(
    val target: Any,
    val state: Any,
    val extra: Any,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when {
            // Kind 0 flips the shown flag of one listed file, keyed by its media ref. A ref with
            // no entry counts as false, so the first tap stores true and the next stores false.
            this.kind == 0 -> {

                val checkBox = target as CheckBox
                val matchPanel = state as MatchPanel
                val item = extra as ListItem
                HapticFeedback.performLongPressHaptic(checkBox)
                val fileName = item.match.file.media.ref
                val controller = matchPanel.listener.target as ScreenController
                val prevChecked = controller.state.shownFlags[fileName] ?: false
                controller.state.shownFlags[fileName] = !prevChecked
                // The files are refreshed before publishing, so the published state already
                // carries the new flag.
                controller.state.refreshFiles()
                controller.state.publishState()

            }
            this.kind == 1 -> {

                val context = target as Context
                val captureMode = state as CaptureMode
                val screen = extra as AssistSetupScreen
                AssistSetupScreen.selectMode(context, captureMode, screen, view)

            }
            // Kind 2 copies the error card's formatted report to the clipboard as plain text under
            // a fixed label.
            this.kind == 2 -> {

                val textView = target as TextView
                val card = state as ErrorCard
                val context2 = extra as Context
                try {
                    val cm = context2.getSystemService("clipboard") as ClipboardManager
                    val clip = ClipData.newPlainText("Odoo Quick Capture error", card.formatReport())
                    cm.setPrimaryClip(clip)
                } catch (e: Throwable) {
                    ExceptionUtils.toFailure(e)
                }
                textView.text = "Reference ${card.ref}  \u00b7  Copied"

            }
            // Kind 3 loads a picked record into the phone lookup panel: the panel and its form
            // both take the record's type, the form's chips and result rows are cleared, and the
            // type picker is hidden.
            this.kind == 3 -> {

                val phoneLookupPanel = target as PhoneLookupPanel
                val record = state as RecordRef
                val dialogView = extra as LinearLayout
                phoneLookupPanel.type = record.type
                phoneLookupPanel.refreshMatches()
                val odooRecordView = phoneLookupPanel.recordForm
                odooRecordView.type = record.type
                odooRecordView.selected.clear()
                odooRecordView.renderChips()
                odooRecordView.results.removeAllViews()
                phoneLookupPanel.typePicker.visibility = View.GONE
                phoneLookupPanel.updateTypeButton()
                // Values go in only after the type and the cleared selection are in place. Matches
                // are then refreshed a second time, so they follow the new values and not just the
                // type change.
                odooRecordView.setValues(record.values, true)
                phoneLookupPanel.refreshMatches()
                odooRecordView.hideResults()
                HapticFeedback.performLongPressHaptic(dialogView)

            }
            this.kind == 4 -> {

                val textView = target as TextView
                val tagSearchView = state as TagSearchView
                val tagRef = extra as RuleEditor
                HapticFeedback.performLongPressHaptic(textView)
                tagSearchView.addItem(tagRef)

            }
            // Kind 5 creates a tag named by the extra string. While creating is true, repeat taps
            // do nothing, so one tap sends one createTag request; this branch never sets creating
            // back to false.
            this.kind == 5 -> {

                val tagSearchView2 = target as TagSearchView
                val passwordField = state as TextView
                val name = extra as String
                if (!tagSearchView2.creating) {
                    tagSearchView2.creating = true
                    passwordField.text = "Creating\u2026"
                    tagSearchView2.createTag(name, HandoverCallback(tagSearchView2, passwordField, name, 1))
                }

            }
            // Kind 6 picks a record in a search field. When the field is not multiple, the earlier
            // selection is dropped first, so a single-choice field holds one record after the tap.
            this.kind == 6 -> {

                val textView2 = target as TextView
                val searchFieldView = state as SearchFieldView
                val record2 = extra as RuleEditor
                HapticFeedback.performLongPressHaptic(textView2)
                val editText = searchFieldView.input
                val list = searchFieldView.selected
                searchFieldView.hideResults()
                if (!searchFieldView.multiple) list.clear()
                list.add(record2)
                searchFieldView.results.removeAllViews()
                // The query text is cleared while suppressChanges is true, and the flag is lowered
                // straight after. The new selection is then reported once, through
                // notifyChanged(null), after the chips are redrawn.
                searchFieldView.suppressChanges = true
                editText.setText("")
                searchFieldView.suppressChanges = false
                editText.clearFocus()
                searchFieldView.renderChips()
                searchFieldView.notifyChanged(null)

            }
            // Kind 7 toggles one string in a shared set: add returns false when the string is
            // already present, so it is removed instead. With the set holding "a", a tap on "a"
            // removes it and styles the button unselected, and the next tap adds it back.
            this.kind == 7 -> {

                val cachedValue = target as MutableSet<String>
                val s = state as String
                val textView3 = extra as TextView
                if (!cachedValue.add(s)) {
                    cachedValue.remove(s)
                }
                ThemedViews.applyButtonStyle(textView3, s in cachedValue, true)
            }
            // Kind 8 passes the picked field's name (FieldInfo.value) to the dispatch function,
            // then empties the layout of choices.
            this.kind == 8 -> {

                val function1 = target as DispatchLambda
                val fieldInfo = state as FieldInfo
                val linearLayout = extra as LinearLayout
                function1.invoke(fieldInfo.value)
                linearLayout.removeAllViews()

            }
            // Kind 9 is a two-tap reset. The first tap only arms the page, changes the button text
            // and returns.
            this.kind == 9 -> {

                val safetyPage = target as SafetyPage
                val textView4 = state as TextView
                val navigator = extra as Navigator
                if (!safetyPage.armed) {
                    safetyPage.armed = true
                    textView4.text = "Tap again to confirm"
                    return
                }
                // On the armed tap it stops the overlay service, clears the session store, then
                // clears the app's user data.
                val context3 = navigator.getContext()
                context3.stopService(Intent(context3, OverlayService::class.java))
                // Each step has its own catch, so a failed store clear still lets the user-data
                // clear run.
                try {
                    val store = SessionManager.instance.getStore()
                    store.clear()
                } catch (e: Throwable) {
                    ExceptionUtils.toFailure(e)
                }
                try {
                    val context4 = navigator.getContext()
                    val am = context4.getSystemService("activity") as ActivityManager
                    // clearApplicationUserData wipes the app's data and ends its process, so it
                    // has to stay the last step.
                    am.clearApplicationUserData()
                } catch (e: Throwable) {
                    ExceptionUtils.toFailure(e)
                }

            }
            // Kind 10 runs a rail item. The rail is hidden first, and nothing more happens unless
            // AssistOverlay.overlayService is set.
            this.kind == 10 -> {

                val linearLayout3 = target as LinearLayout
                val overlayPanel = state as OverlayPanel
                val itemKind = extra as ItemKind
                HapticFeedback.performLongPressHaptic(linearLayout3)
                overlayPanel.hideRail(true)
                val overlay = overlayPanel.pushName as AssistOverlay
                val service = AssistOverlay.overlayService
                if (service != null) {
                    // Ordinals 0 and 2 collapse the bubble to COMPACT, drop its pending label,
                    // stamp lastSeen with the current time and redraw it, then start a RAIL read;
                    // the read happens even with no bubble. Ordinals 1 and 6 take a full capture,
                    // and ordinals 3, 4 and 5 open the screen page, the activity form and the
                    // insights screen. Any other ordinal throws.
                    when (itemKind.ordinal) {
                        0 -> {
                            val ov = AssistOverlay.bubble
                            if (ov != null) {
                                val bubbleSession = ov.session
                                val time = System.currentTimeMillis()
                                bubbleSession.pendingLabel = null
                                bubbleSession.layout = PanelMode.COMPACT
                                bubbleSession.lastSeen = time
                                ov.refreshOverlay()
                            }
                            overlay.autoRead(ScanTrigger.RAIL)
                        }
                        1 -> service.captureFull(null)
                        2 -> {
                            val ov2 = AssistOverlay.bubble
                            if (ov2 != null) {
                                val bubbleSession2 = ov2.session
                                val time2 = System.currentTimeMillis()
                                bubbleSession2.pendingLabel = null
                                bubbleSession2.layout = PanelMode.COMPACT
                                bubbleSession2.lastSeen = time2
                                ov2.refreshOverlay()
                            }
                            overlay.autoRead(ScanTrigger.RAIL)
                        }
                        3 -> service.showScreen(ScreenPage(1))
                        4 -> service.showScreen(ActivityForm())
                        5 -> service.showScreen(InsightsScreen())
                        6 -> service.captureFull(null)
                        else -> throw NoWhenBranchMatchedException()
                    }
                }

            }
            // Kind 11 closes an overflow menu. The menu is detached only when its parent is a
            // ViewGroup, then its own onClose runs before the caller's onDismiss.
            this.kind == 11 -> {

                val textView5 = target as TextView
                val overflowMenu = state as OverflowMenu
                val onDismiss = extra as () -> Any?
                HapticFeedback.performLongPressHaptic(textView5)
                val parent = overflowMenu.parent
                val parentView = parent as? ViewGroup
                parentView?.removeView(overflowMenu)
                overflowMenu.onClose.invoke()
                onDismiss.invoke()

            }
            // Kind 12 is the undo button. It disables itself so it takes no further clicks, then
            // cancels the banner's animation and removes the pending dismiss runnable from the
            // anchor before running the cancel task, so the timed dismissal cannot fire
            // afterwards.
            this.kind == 12 -> {

                val textView6 = target as TextView
                val undoBanner = state as UndoBanner
                val cancelOp = extra as ActionTask
                HapticFeedback.performLongPressHaptic(textView6)
                textView6.isEnabled = false
                undoBanner.animator?.cancel()
                undoBanner.animator = null
                undoBanner.dismissRunnable?.let { undoBanner.anchor.removeCallbacks(it) }
                undoBanner.dismissRunnable = null
                cancelOp.execute()

            }
            // Kind 13 assigns an icon key to the shortcut being edited. Pending edits are flushed
            // first so the store is built from the session's current shortcuts. The key is wrapped
            // as OverlayAction kind 9, and the updated list is written back before the redraw.
            this.kind == 13 -> {

                val frameLayout = target as FrameLayout
                val shortcutScreen = state as ShortcutScreen
                val key = extra as String
                HapticFeedback.performTickHaptic(frameLayout)
                shortcutScreen.flushPending()
                val store = ShortcutStore(CaptureHub.getSession().preset.shortcuts)
                val shortcutId = shortcutScreen.shortcutId
                store.mapShortcut(shortcutId, OverlayAction(9, key, null))
                CaptureHub.getSession().setShortcuts(store.shortcuts)
                shortcutScreen.render()

            }
            // Kind 14 opens the editor for the tapped shortcut, keyed by its id.
            this.kind == 14 -> {

                val linearLayout6 = target as LinearLayout
                val shortcutsPage: BaseScreen = state as ShortcutsPage
                val resolvedShortcut = extra as ResolvedShortcut
                HapticFeedback.performLongPressHaptic(linearLayout6)
                shortcutsPage.host.navigateTo(ShortcutScreen(resolvedShortcut.shortcut.id))

            }
            else -> {

                // Every other kind runs a bubble item: it counts the use, dismisses the bubble,
                // then runs the item.
                val linearLayout5 = target as LinearLayout
                val bubbleItem = state as BubbleItem
                val bubbleController2 = extra as OverlayController
                HapticFeedback.performLongPressHaptic(linearLayout5)
                val id = bubbleItem.itemId
                // Five ids are never counted. Every other id keeps a string count under use_ plus
                // its name in the controller's preference store.
                if (id != ActionId.SHORTCUT && id != ActionId.NEW_CAPTURE && id != ActionId.ADD_SCREEN && id != ActionId.HIDE && id != ActionId.BUBBLE_SETTINGS) {
                    val prefStore = (bubbleController2.activityController.get() as ActivityController2).prefStore
                    val key = "use_${id.name}"
                    val existingCount = prefStore.read(key)
                    // A missing value, or one parseInteger gives null for, starts at 0. The stored
                    // value is capped at 10000, but the uncapped count decides the halving.
                    var count = existingCount?.let { NumberParser.parseInteger(it) } ?: 0
                    count++
                    prefStore.write("use_${id.name}", minOf(count, 10000).toString())
                    // Halve every usage counter once one of them gets large.
                    if (count >= 200) {
                        // The loop rereads every counter, including the one just written, and
                        // halves it with integer division. A counter reaching 200 is stored as 200
                        // and then becomes 100, and one at 7 becomes 3; ids with no stored value
                        // are skipped.
                        for (action in ActionId.values()) {
                            val usageKey = "use_${action.name}"
                            val storedValue = prefStore.read(usageKey)
                            val parsedValue = storedValue?.let { NumberParser.parseInteger(it) }
                            if (parsedValue != null) {
                                val newValue = parsedValue / 2
                                prefStore.write("use_${action.name}", newValue.toString())
                            }
                        }
                    }
                }
                // The item is posted to the tapped view's handler as ActionRunnable kind 17 after
                // dismissal, so it runs on a later pass of the message queue, not inside this
                // click.
                bubbleController2.dismiss()
                linearLayout5.handler.post(ActionRunnable(bubbleItem, 17, bubbleController2))
            }
        }
    }
}

/** The value a field pick hands on (kind 8): the field's technical name. */
val FieldInfo.value: String get() = name

/** [ShortcutStore.mapShortcut] with an [OverlayAction] transform (kind 13's icon cell, OverlayAction kind 9). */
fun ShortcutStore.mapShortcut(id: String, transform: OverlayAction): Boolean =
    mapShortcut(id) { transform(it) as app.shortcut2.Shortcut }
