/*
 * Handles taps for many unrelated screens in one `View.OnClickListener`: the constructor's `kind`
 * chooses a branch, and that branch casts `target` and `payload` to the types it expects and acts
 * on them. Kinds 0 to 28 each have their own branch, and any other kind falls through to the
 * overlay-sheet branch. A `target` or `payload` of the wrong type for its kind fails with a cast
 * exception when tapped. The two popup branches hand the same item list to
 * `PopupMenuClickListener`, which maps the chosen menu item back to its entry. Many branches play
 * a haptic tick or confirm before running the stored action.
 */
package app.calls

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import app.filter.CardData
import app.form.AppSettings
import app.home.InsightsScreen
import app.home.RecordListScreen
import app.menu.AppEntry
import app.ui.HelpScreen
import app.ui.QuickCaptureSheet
import app.ui.RecordPicker
import app.ui.ScreenPage
import app.ui.SettingsMapper
import app.velmelor.ActivityItem
import app.capture.model.RecordText
import app.capture.model.getName
import app.util.DesignSettings
import app.ui3.TextStyles
import kotlinx.coroutines.launch
import outbox.HistoryEntry
import app.ui.HomeScreen
import app.ui.Navigator
import app.ui.TagSearchView
import app.ui.OdooAccountPage
import app.ui.Page
import app.odoo.sync.CtxRecord
import app.ui.SearchFieldView
import app.ui.PhoneLookupPanel
import app.capture.model.IdNameRecord
import app.util.HapticFeedback
import app.ui3.CheckBoxView2
import app.forms.RecordRow
import app.odoo.OdooRecord
import app.odoo.RecordLink
import app.screens.ChoiceField
import app.screens.ItemListener
import app.screens.RecordField
import app.screens.SectionCard
import app.dialogs.TextPicker
import androidx.emoji2.text.p_2
import app.screens.WorkCallback
import app.screens.WorkStep
import app.screens.Worker
import app.sync.SyncJob
import app.widgets.ChoiceChips
import android.widget.LinearLayout
import app.ui3.OverlaySheet
import kotlin.jvm.internal.Ref
import java.util.ArrayList

class ActionClickListener(val target: Any?, val kind: Int, val payload: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            // When `CallOverlayManager.contactsSync` is null the tap does nothing; otherwise it
            // opens the record by its id and model.
            0 -> { val record = payload as CtxRecord; val model = record.model; val recordId = record.id; val opener = CallOverlayManager.contactsSync; opener?.openRecord(recordId, model) }
            // Each item must be a `Pair` whose first element is the title. Its list index is used
            // as both the menu item id and its order, so `PopupMenuClickListener` variant 0 can
            // find the chosen pair by id.
            1 -> { val context = target as Context; val items = payload as ArrayList<*>; val menu = PopupMenu(context, view, 8388613); items.forEachIndexed { index, item -> val title = (item as Pair<*, *>).first as String; menu.getMenu().add(0, index, index, title) }; menu.setOnMenuItemClickListener(PopupMenuClickListener(items, 0)); menu.show() }
            2 -> { val host = target as Navigator; val data = payload as CallRecord; host.navigateTo(CallLookupScreen(data, false)) }
            // The stored value is flipped and the label shows the new state: if it was false, the
            // element becomes true and the label ends in "Yes".
            3 -> { val moveToo = target as Ref.BooleanRef; val label = payload as TextView; val old = moveToo.element; moveToo.element = !old; label.setText("Move my open activities too: " + (if (!old) "Yes" else "No")) }
            // A pin the launcher refuses (the 12-pin limit) shows its reason as the title. Otherwise
            // the panel stores the launcher config the pin returned.
            4 -> { val linkTarget = target as AppEntry; val panel = payload as HelpScreen; val result = AppSettings.settings.launcher.pin(linkTarget.key); val url = result.second as String?; if (url != null) { val host = panel.host; host.setTitle(url) } else { panel.navigate(SettingsMapper(result, 2)) } }
            // Disabled fields ignore the tap. Picking the value already chosen clears the invalid
            // mark and re-renders but does not call `changed()`.
            5 -> { val field = target as ChoiceField; val value = payload as String; if (field.enabled) { field.invalid = false; val same = value == field.value; field.value = value; field.render(); if (!same) { field.changed() } } }
            // Only a link found by `readClipboardUrl` fills the URL field; either way, the hint
            // below it explains the outcome.
            6 -> { val panel = target as OdooAccountPage; val context = payload as Context; val link: String? = OdooAccountPage.readClipboardUrl(context); if (link != null) { val url = panel.urlField; url.setText(link); val urlHint = panel.urlHintView; val hint = "Filled from the link you copied."; urlHint.setText(hint) } else { val urlHint = panel.urlHintView; val hint = "There is no Odoo link on the clipboard. Copy the address of your Odoo from the browser first."; urlHint.setText(hint) } }
            // Forwards the link's target to the card's listener, which must be an `ItemListener`.
            7 -> { val card = target as SectionCard; val link = payload as RecordLink; (card.listener as ItemListener).onItem(link.target) }
            // Flips the expanded state, redraws the card from it, then ticks on the label.
            8 -> { val card = target as SectionCard; val label = payload as TextView; card.expanded = !card.expanded; card.render(); HapticFeedback.performTickHaptic(label) }
            9 -> { val strip = target as HomeScreen; val factory = payload as () -> Any?; val host = strip.host; host.navigateTo(factory() as Page) }
            // This works the same way as the kind 1 menu, but it uses the strip's own context and
            // `PopupMenuClickListener` variant 1.
            10 -> { val strip = target as HomeScreen; val items = payload as ArrayList<*>; val menu = PopupMenu(strip.context, view, 8388613); items.forEachIndexed { index, item -> val entry = item as Pair<*, *>; menu.getMenu().add(0, index, index, entry.first as CharSequence) }; menu.setOnMenuItemClickListener(PopupMenuClickListener(items, 1)); menu.show() }
            // A history entry with no URL is passed as an empty string.
            11 -> { val strip = target as HomeScreen; val action = payload as HistoryEntry; val act = strip.host; act.openUrl(action.url ?: "") }
            // The row's `onPick` must be a one-argument function that takes an `OdooRecord`.
            12 -> { val row = target as RecordRow; val record = payload as OdooRecord; (row.onPick as (OdooRecord) -> Any?)(record) }
            // A search runs only when the toggle's tag is a `String`; the toggle is then hidden
            // (visibility 8) and the tag text is searched through the callback's host.
            13 -> { val label = target as TextView; val chip = payload as QuickCaptureSheet; HapticFeedback.performTickHaptic(label); val searchBox = chip.callback.host; val tag = chip.captureToggle.tag; val query: String? = if (tag is String) tag else null; if (query != null) { chip.captureToggle.visibility = 8; searchBox.performSearch(query) } }
            14 -> { val owner = target as p_2; val job = payload as SyncJob; Worker.execute(owner.d_2 as Worker, WorkStep(job, 1), WorkCallback(owner, job, 2)) }
            // Replaces whatever the selection row held with one bold 13sp "Selected: <name>" label
            // in the theme's primary text color. It then makes the row visible and only after that
            // reports the pick through `onSelect`.
            15 -> { val picker = target as RecordPicker; val record = payload as RecordText; val row = picker.selectionRow; row.removeAllViews(); val context = picker.getContext(); val text = "Selected: " + record.getName(); val color = DesignSettings.getThemeColors().textPrimary; val selected = TextView(context); selected.setText(text); TextStyles.setSizeSp(selected, 13.0f); selected.setTextColor(color); selected.setTypeface(selected.getTypeface(), 1); row.addView(selected); row.setVisibility(0); picker.onSelect(record) }
            // Chosen records of the previous type are dropped and re-rendered before the type
            // button is updated, so they never carry over to the new type.
            16 -> { val screen = target as PhoneLookupPanel; val filter = payload as String; screen.type = filter; screen.typeList.setVisibility(8); val results = screen.recordForm; results.model = filter; results.items.clear(); results.renderChips(); results.resultList.removeAllViews(); screen.updateTypeButton() }
            // Disabled fields keep their chips. Otherwise the record is removed, the chips are
            // redrawn and any error is cleared.
            17 -> { val field = target as TagSearchView; val record = payload as IdNameRecord; if (field.enabled) { field.selectedItems.remove(record); field.refreshChips(); field.clearError() } }
            // The open result list is emptied before the chip is removed and the chips are
            // redrawn.
            18 -> { val results = target as SearchFieldView; val record = payload as IdNameRecord; results.resultList.removeAllViews(); results.items.remove(record); results.renderChips() }
            // Records are compared by id, and a null current value counts as different. So
            // re-picking a record with the same id re-renders without calling `changed()`.
            19 -> { val field = target as RecordField; val record = payload as OdooRecord; if (field.enabled) { val current = field.value; val same = if (current != null && record.id == current.id) 1 else 0; field.value = record; field.invalid = false; field.render(); if (same == 0) { field.changed() } } }
            // Announces the state after toggling, so a box that was off is announced as "On".
            20 -> { val toggle = target as CheckBoxView2; val row = payload as LinearLayout; toggle.toggle(); row.announceForAccessibility(if (toggle.isChecked()) "On" else "Off") }
            // Plays a confirm haptic rather than the tick used by the other action branches.
            21 -> { val row = target as LinearLayout; val action = payload as Runnable; HapticFeedback.performConfirmHaptic(row); action.run() }
            22 -> { val button = target as View; val action = payload as () -> Any?; HapticFeedback.performTickHaptic(button); action() }
            // Runs the `PanelJob` (variant 19) for this task in the host's coroutine scope instead
            // of on the click path.
            23 -> { val panel = target as ScreenPage; val task = payload as ActivityItem; val host = panel.host; host.scope().launch(block = PanelJob(panel, task, null, 19)) }
            // With an account filter the tap opens that account's record list; with no filter it
            // opens the insights screen.
            24 -> { val state = target as CardData; val panel = payload as ScreenPage; val account = state.filter; if (account != null) { val host = panel.host; host.navigateTo(RecordListScreen(account)) } else { val host = panel.host; host.navigateTo(InsightsScreen()) } }
            25 -> { val layout = target as View; val action = payload as () -> Any?; HapticFeedback.performTickHaptic(layout); action() }
            // Collapses the chips and stores the value, then renders before calling `onSelect`.
            26 -> { val chips = target as ChoiceChips; val value = payload as String; HapticFeedback.performTickHaptic(view!!); chips.expanded = false; chips.selected = value; chips.render(); chips.onSelect(value) }
            27 -> { val icon = target as ImageView; val action = payload as () -> Any?; HapticFeedback.performTickHaptic(icon); action() }
            // Hands the tapped text to the picker.
            28 -> { val picker = target as TextPicker; val text = payload as String; picker.pick(text) }
            else -> { val sheet = target as OverlaySheet; val action = payload as () -> Any?; sheet.dismiss(); action() }
        }
    }
}
