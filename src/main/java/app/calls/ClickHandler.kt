/*
 * Routes every click to one of 29 behaviors picked by the integer kind given at construction,
 * casting target to the type that kind expects, so a kind paired with the wrong target type throws
 * ClassCastException only when clicked. Most branches flip a visibility or expanded flag and then
 * call the target's own rebuild, render or refresh so the view follows the flag. Several also play
 * a haptic or announce the new state for accessibility. Any kind outside 0 to 28 falls to the else
 * branch, which treats target as a FileListPanel.
 */
package app.calls

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import app.companies.CompanySelector
import app.home.RecordCard
import app.action.DemoScreen
import app.activity2.ProgressLine
import app.ui.CheckboxField
import app.ui.DeferredScroll
import app.ui.DialogClickListener2
import app.ui.ExpandableChoiceView
import app.ui.HostActions
import app.ui.PhoneLookupPanel
import app.ui.QuickCaptureSheet
import app.ui.SearchFieldView
import app.ui.StagePicker
import app.ui.TagSearchView
import app.ui.ToggleRow
import app.ui3.Animations
import app.ui3.ChipButton
import app.ui3.CompanyFilterView
import app.ui3.DropdownField
import app.ui3.DropdownSelector
import app.ui3.DropdownView
import app.ui3.LabeledEditField
import app.ui3.PanelDismisser
import app.ui3.SearchFilterBar
import app.ui3.SettingsRow
import app.ui3.SwitchRow
import app.ui3.ToggleSectionView
import app.ui3.ToggleState
import app.util.DimensionUtils
import app.util.HapticFeedback
import com.synoria.capture.ui.OdooLoginActivity
import overlay.ContextPanelView
import overlay.ItemCard
import calendar.sync.FileListPanel

class ClickHandler(private val kind: Int, private val target: Any) : View.OnClickListener {

    /**
     * Fixes kind 28 with the context as target, so clicks open the dialog that explains the
     * time-saved estimate.
     */
    internal constructor(context: Context, card: ProgressLine) : this(28, context)

    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val composer = target as NoteComposer
                // cancelNoteDialog is called only while canceled is false, so a repeated tap after
                // cancelling does nothing here.
                if (!composer.canceled) {
                    composer.cancelNoteDialog()
                }
            }

            1 -> {
                // Flips the section's switch.
                val s = target as ToggleSectionView
                s.switch.setChecked(!s.switch.isChecked)
            }

            2 -> {
                // Tapping anywhere on the row toggles the checkbox.
                val row = target as ToggleRow
                val cb = row.checkBox
                // A disabled row ignores the tap: neither the checkbox nor the spoken state
                // changes.
                if (row.enabled) {
                    cb.toggle()
                    // The announcement reads isChecked after toggle(), so it speaks the new state,
                    // not the old one.
                    row.rowView.announceForAccessibility(if (cb.isChecked) "On" else "Off")
                }
            }

            3 -> {
                // Tapping anywhere on the row toggles the checkbox.
                val f = target as CheckboxField
                // Unlike kind 2, there is no enabled check, so this field toggles on every tap.
                f.toggle.toggle()
                f.root.announceForAccessibility(if (f.toggle.isChecked) "On" else "Off")
            }

            4 -> {
                // Flips the expanded state and rebuilds the view.
                val e = target as ExpandableChoiceView
                if (e.enabled) {
                    e.expanded = !e.expanded
                    e.rebuild()
                }
            }


            5 -> {
                val t = target as LinearLayout
                // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE; VISIBLE
                // becomes GONE, so the hidden layout takes no space.
                t.visibility = if (t.visibility != View.VISIBLE) View.VISIBLE else View.GONE
            }

            6 -> {
                val activity = target as OdooLoginActivity
                val cancelled = OdooLoginActivity.resultCancelled
                // Result code 0 is the value of Activity.RESULT_CANCELED, so the caller sees a
                // cancelled login.
                activity.setResult(0)
                activity.finish()
            }

            7 -> {
                val sheet = target as QuickCaptureSheet
                // The flag is flipped first; visibility, chevron rotation, description and the
                // scroll below all read the new value.
                val expanding = !sheet.textExpanded
                sheet.textExpanded = expanding
                sheet.expandedContent.visibility = if (expanding) View.VISIBLE else View.GONE
                // Expanding turns the chevron half a turn, collapsing returns it to 0.
                val targetRotation = if (expanding) 180f else 0f
                val chevron = sheet.chevronIcon
                // With reduced motion on, the chevron jumps straight to its angle; otherwise it
                // turns over 250 ms with deceleration.
                if (DimensionUtils.isReduceMotion(chevron.context)) {
                    chevron.rotation = targetRotation
                } else {
                    chevron.animate().rotation(targetRotation)
                        .setDuration(250L)
                        .setInterpolator(Animations.DECELERATE_INTERPOLATOR)
                        .start()
                }
                sheet.updateToggleDescription()
                // The scroll is posted only when expanding, so it runs later on the UI thread
                // instead of inside this click.
                if (sheet.textExpanded) {
                    sheet.capturedTextInput.post(
                        DeferredScroll(sheet, 1)
                    )
                }
            }

            8 -> {
                // Shows or hides the type list.
                val ref = target as PhoneLookupPanel
                ref.typeList.visibility =
                    if (ref.typeList.visibility != View.VISIBLE) View.VISIBLE else View.GONE
            }

            9 -> {
                val panel = target as TagSearchView
                // A search starts from the current text only while inputRow has no children;
                // otherwise the tap does nothing.
                if (panel.inputRow.childCount == 0) {
                    panel.scheduleSearch(panel.searchInput.text.toString())
                }
            }

            10 -> {
                val field = target as SearchFieldView
                // Like kind 9: a search runs only while resultList is empty.
                if (field.resultList.childCount == 0) {
                    field.scheduleSearch(field.input.text.toString())
                }
            }

            11 -> {
                val k = target as StagePicker
                // Same pattern as kind 4: disabled pickers ignore the tap, enabled ones flip
                // expanded and redraw.
                if (k.enabled) {
                    k.expanded = !k.expanded
                    k.render()
                }
            }

            12 -> {
                val selector = target as CompanySelector
                // The haptic plays on the clicked view, so this branch needs a non-null v.
                HapticFeedback.performLongPressHaptic(v!!)
                selector.callback.invoke()
            }

            13 -> {
                val itemActions = target as ItemCard
                val row = itemActions.actionsRow
                // Opening rebuilds the actions before showing the row, so it reflects current
                // state each time; closing only hides it.
                if (row.visibility == View.VISIBLE) {
                    row.visibility = View.GONE
                } else {
                    itemActions.rebuildActions()
                    row.visibility = View.VISIBLE
                }
            }
            14 -> {
                (target as ContextPanelView).callbacks.removeOverlay()
            }


            15 -> {
                val card = target as RecordCard
                HapticFeedback.performLongPressHaptic(v!!)
                // The card is passed with null as the second argument.
                card.listener.invoke(card.card, null)
            }

            16 -> {
                (target as HostActions).invoke()
            }


            17 -> {
                (target as CompanyFilterView).showDropdown()
            }

            18 -> {
                val b = target as ChipButton
                // A disabled chip explains itself instead of doing nothing.
                if (b.disabled) {
                    HapticFeedback.performConfirmHaptic(b)
                    Toast.makeText(b.context, b.unavailableReason ?: "Not available yet", Toast.LENGTH_SHORT).show()
                } else if (!b.secondaryShown) {
                    HapticFeedback.performLongPressHaptic(b)
                    b.onClick.invoke()
                }
            }

            19 -> {
                (target as SearchFilterBar).actions.invoke()
            }

            20 -> {
                val d = target as DropdownField
                val items = d.options
                // With no options there is no haptic and no dialog.
                if (items.isEmpty()) return
                HapticFeedback.performLongPressHaptic(d)
                // selectedIndex preselects the current item, DialogClickListener2(1, d) handles
                // the pick, and Cancel just closes.
                AlertDialog.Builder(d.context)
                    .setTitle(d.title)
                    .setSingleChoiceItems(items.toTypedArray(), d.selectedIndex, DialogClickListener2(1, d))
                    .setNegativeButton("Cancel", null)
                    .show()
            }

            21 -> {
                // Tapping anywhere on the row toggles the switch / fires the
                // click action.
                val r = target as SettingsRow
                val cb = r.checkBox
                // Rows with a checkbox toggle it and pass the new state to the ToggleState
                // callback, so such rows need a ToggleState accessory; rows without one fire
                // clickListener if set.
                if (cb != null) {
                    cb.toggle()
                    (r.accessory as ToggleState).callback.invoke(cb.isChecked)
                    r.announceForAccessibility(if (cb.isChecked) "On" else "Off")
                } else {
                    HapticFeedback.performLongPressHaptic(r)
                    r.clickListener?.invoke()
                }
            }

            22 -> {
                val d = target as DropdownView
                HapticFeedback.performTickHaptic(v!!)
                // The flag flips before rebuildOptions so the options match the new state.
                d.expanded = !d.expanded
                d.rebuildOptions()
            }

            23 -> {
                (target as PanelDismisser).dismiss()
            }

            24 -> {
                // Tapping anywhere on the row toggles the switch.
                val s = target as SwitchRow
                if (s.isEnabled) {
                    s.toggle.toggle()
                    s.onToggle.invoke(s.toggle.isChecked)
                    s.announceForAccessibility(if (s.toggle.isChecked) "On" else "Off")
                }
            }

            25 -> {
                val f = target as LabeledEditField
                // The text is cleared before focus is requested, so the cursor lands in an empty
                // field.
                f.edit.setText("")
                f.edit.requestFocus()
            }

            26 -> {
                val sel = target as DropdownSelector
                HapticFeedback.performTickHaptic(v!!)
                sel.expanded = !sel.expanded
                sel.refresh()
                // The label is spoken only when the list opens.
                if (sel.expanded) sel.announceForAccessibility("Record types")
            }

            27 -> {
                // Starts over at step 1.
                val d = target as DemoScreen
                // scheduled is cleared along with the step reset, so render starts from a blank
                // step 1.
                d.scheduled = null
                d.step = 1
                d.render()
            }

            28 -> {
                // Explains how the time-saved estimate is counted.
                (target as Context).let {
                    // An information-only dialog; OK just closes it.
                    AlertDialog.Builder(it)
                        .setTitle("How this is counted")
                        .setMessage(
                            "About 3 min saved per captured lead (typing it into Odoo " +
                                "by hand takes about 4, capturing about 1), 1 min per " +
                                "follow-up finished here and 30 s per reply copied. Rough " +
                                "estimates, not measured."
                        )
                        .setPositiveButton("OK", null)
                        .show()
                }
            }

            else -> {
                (target as FileListPanel).controller.action.invoke()
            }
        }
    }
}
