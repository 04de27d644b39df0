package app.calls

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.emoji2.text.p_2
import app.actions.QuickAction
import app.core.AppGraph
import app.dialogs.AccountDialog
import app.dialogs.IconButton
import app.dialogs.NewAccountDialog
import app.dialogs.TextPicker
import app.forms.RecordRow
import app.models.LinkTarget
import app.odoo.OdooRecord
import app.odoo.PickedRecord
import app.odoo.RecordLink
import app.panels.RowAction
import app.odoo.sync.CtxRecord
import app.screens.ActionStrip
import app.screens.ChoiceField
import app.screens.FilterResults
import app.screens.FilterScreen
import app.screens.Host
import app.screens.ItemListener
import app.screens.LinkPanel
import app.screens.LookupAction
import app.screens.RecordField
import app.screens.RecordMultiField
import app.screens.RecordPicker
import app.screens.Screen
import app.screens.SectionCard
import app.screens.ServerUrlPanel
import app.screens.StackLayout
import app.screens.SuggestionChip
import app.screens.TaskPanel
import app.screens.WorkCallback
import app.screens.WorkStep
import app.screens.Worker
import app.settings.SetupState
import app.sync.SyncJob
import app.tasks.TaskItem
import app.ui.Feedback
import app.util.DesignSettings
import app.widgets.ChoiceChips
import app.widgets.PopupSheet
import app.widgets.SwitchView
import app.ui3.TextStyles
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import java.util.ArrayList

/**
 * Dispatches on kind. Each kind casts target and payload to its own types, so a listener built
 * with the wrong pair for its kind throws ClassCastException on the first click.
 */
class ActionClickListener(val target: Any?, val kind: Int, val payload: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> { val record = payload as CtxRecord; val model = record.model; val recordId = record.id; val opener = CallOverlayManager.contactsSync; opener?.openRecord(recordId, model) }
            // Each item's id and order are its list index, which is how PopupMenuClickListener
            // maps a chosen entry back to its Pair. 8388613 is Gravity.END, so the menu lines up
            // with the clicked view's end edge.
            1 -> { val context = target as Context; val items = payload as ArrayList<*>; val menu = PopupMenu(context, view, 8388613); items.forEachIndexed { index, item -> val title = (item as Pair<*, *>).first as String; menu.getMenu().add(0, index, index, title) }; menu.setOnMenuItemClickListener(PopupMenuClickListener(items, 0)); menu.show() }
            2 -> { val host = target as Host; val data = payload as EntryData; host.push(EntryScreen(data, false)) }
            // The label shows the new value. If the flag was false, it becomes true and the label
            // reads "Yes".
            3 -> { val moveToo = target as Ref.BooleanRef; val label = payload as TextView; val old = moveToo.element; moveToo.element = !old; label.setText("Move my open activities too: " + (if (!old) "Yes" else "No")) }
            // A lookup that returns a URL opens it directly. Without one, the panel shows a
            // LookupAction for that result instead.
            4 -> { val linkTarget = target as LinkTarget; val panel = payload as LinkPanel; val result = AppGraph.instance.services().links.lookup(linkTarget.key); val url = result.url as String?; if (url != null) { val host = panel.host; host.openUrl(url) } else { panel.show(LookupAction(result, 2)) } }
            // A disabled field ignores taps. The invalid mark is cleared even on a repeat pick,
            // but changed() fires only when the value actually differs.
            5 -> { val field = target as ChoiceField; val value = payload as String; if (field.enabled) { field.invalid = false; val same = value == field.value; field.value = value; field.render(); if (!same) { field.changed() } } }
            6 -> { val panel = target as ServerUrlPanel; val context = payload as Context; val link: String? = ServerUrlPanel.clipboardLink(context); if (link != null) { val url = panel.url; url.setText(link); val urlHint = panel.urlHint; val hint = "Filled from the link you copied."; urlHint.setText(hint) } else { val urlHint = panel.urlHint; val hint = "There is no Odoo link on the clipboard. Copy the address of your Odoo from the browser first."; urlHint.setText(hint) } }
            7 -> { val card = target as SectionCard; val link = payload as RecordLink; (card.listener as ItemListener).onItem(link.target) }
            8 -> { val card = target as SectionCard; val label = payload as TextView; card.expanded = !card.expanded; card.render(); Feedback.tap(label) }
            9 -> { val strip = target as ActionStrip; val factory = payload as () -> Any?; val host = strip.host; host.push(factory() as Screen) }
            10 -> { val strip = target as ActionStrip; val items = payload as ArrayList<*>; val menu = PopupMenu(strip.context(), view, 8388613); items.forEachIndexed { index, item -> val entry = item as Pair<*, *>; menu.getMenu().add(0, index, index, entry.first as CharSequence) }; menu.setOnMenuItemClickListener(PopupMenuClickListener(items, 1)); menu.show() }
            11 -> { val strip = target as ActionStrip; val action = payload as QuickAction; val act = strip.act; act.open(action.target) }
            12 -> { val row = target as RecordRow; val record = payload as OdooRecord; (row.onPick as (OdooRecord) -> Any?)(record) }
            // Only a String tag counts as a suggestion. The suggestion view is hidden (8 is
            // View.GONE) before the search runs.
            13 -> { val label = target as TextView; val chip = payload as SuggestionChip; Feedback.tap(label); val searchBox = chip.panel.searchBox; val tag = searchBox.suggestionView().tag; val query: String? = if (tag is String) tag else null; if (query != null) { searchBox.query = query; searchBox.suggestionView().visibility = 8; searchBox.search(query, true) } }
            14 -> { val owner = target as p_2; val job = payload as SyncJob; Worker.execute(owner.d_2 as Worker, WorkStep(job, 1), WorkCallback(owner, job, 2)) }
            // Clears the row first so only one "Selected:" line is ever shown. Style 1 is bold,
            // and visibility 0 makes the row visible.
            15 -> { val picker = target as RecordPicker; val record = payload as PickedRecord; val row = picker.selectionRow; row.removeAllViews(); val context = picker.context; val text = "Selected: " + record.label; val color = DesignSettings.getThemeColors().textPrimary; val selected = TextView(context); selected.setText(text); TextStyles.setSizeSp(selected, 13.0f); selected.setTextColor(color); selected.setTypeface(selected.getTypeface(), 1); row.addView(selected); row.setVisibility(0); picker.onSelect(record) }
            // Chosen records from the previous filter are dropped and re-rendered before update(),
            // so they never carry over to the new filter.
            16 -> { val screen = target as FilterScreen; val filter = payload as String; screen.filter = filter; screen.collapse(); val results = screen.results; results.filter = filter; results.chosen.clear(); results.renderChosen(); results.container.removeAllViews(); screen.emptyView.setVisibility(8); screen.update() }
            17 -> { val field = target as RecordMultiField; val record = payload as OdooRecord; if (field.enabled) { field.values.remove(record); field.render(); field.changed() } }
            18 -> { val results = target as FilterResults; val record = payload as OdooRecord; results.collapse(); results.chosen.remove(record); results.renderChosen() }
            // Sameness is compared by id, not by object. Re-picking the same record, even as a new
            // instance, does not fire changed().
            19 -> { val field = target as RecordField; val record = payload as OdooRecord; if (field.enabled) { val current = field.value; val same = if (current != null && record.id == current.id) 1 else 0; field.value = record; field.invalid = false; field.render(); if (same == 0) { field.changed() } } }
            20 -> { val toggle = target as SwitchView; val row = payload as LinearLayout; toggle.toggle(); row.announceForAccessibility(if (toggle.isChecked()) "On" else "Off") }
            21 -> { val row = target as LinearLayout; val action = payload as RowAction; Feedback.press(row); action.run() }
            22 -> { val button = target as IconButton; val action = payload as () -> Any?; Feedback.tap(button); action() }
            23 -> { val panel = target as TaskPanel; val task = payload as TaskItem; val host = panel.host as Host; host.scope().launch(block = PanelJob(panel, task, null, 19)) }
            24 -> { val state = target as SetupState; val panel = payload as TaskPanel; val account = state.account; if (account != null) { val host = panel.host as Host; host.push(AccountDialog(account)) } else { val host = panel.host as Host; host.push(NewAccountDialog()) } }
            25 -> { val layout = target as StackLayout; val action = payload as () -> Any?; Feedback.tap(layout); action() }
            // view must be non-null here, or the !! throws.
            26 -> { val chips = target as ChoiceChips; val value = payload as String; Feedback.tap(view!!); chips.expanded = false; chips.selected = value; chips.render(); chips.onSelect(value) }
            27 -> { val icon = target as ImageView; val action = payload as () -> Any?; Feedback.tap(icon); action() }
            // Dismisses the sheet before running the action, so the action runs with the sheet
            // already gone.
            28 -> { val picker = target as TextPicker; val text = payload as String; picker.pick(text) }
            else -> { val sheet = target as PopupSheet; val action = payload as () -> Any?; sheet.dismiss(); action() }
        }
    }
}
