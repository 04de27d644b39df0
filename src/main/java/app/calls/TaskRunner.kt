/*
 * Bundles many small tasks as a no-argument function: `kind` picks the branch, and `target` is
 * cast to the object that branch works on. Some branches only act and return `Unit`, such as
 * re-rendering, toggling, cancelling or reloading. Others compute a value for the caller: a list
 * of frequent keys, an iterator, a pixel offset, the current user, a switch state, a repository, a
 * client or a page. The user branch caches its result in the loader's state, so only the first
 * call reads from the server. Branch 19 builds and shows a filter bottom sheet whose row taps
 * report back through an `OverlayCallback`.
 */
package app.calls

import android.os.Build
import app.controllers.ListController
import app.data.RecordRepository
import app.capture.model.OdooClient
import app.media.UiHelpers as Units
import app.odoo.OdooRecord
import app.screens.ClientSource
import app.screens.PickerPanel
import app.suggest.StateBox
import app.suggest.SuggestionsScreen
import app.suggest.UserLoader
import app.support.DeviceInfo
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.media.AttachVault
import app.ui.PhoneLookupPanel
import app.ui.FormWidget
import app.ui.SearchPage
import app.ui.CheckboxField
import app.ui.AppsPage
import app.ui.TagSearchView
import app.ui.IntegrationsPage
import app.ui.OdooSession
import app.overlay.OverlayCallback
import app.ui.SyncState
import app.util.Dimens
import app.util.SectionHeader
import app.util.IconPicker
import app.util.DesignSettings
import app.ui3.IconKind
import app.ui3.ThemedViews
import app.ui3.RoleAccessibilityDelegate
import app.ui3.SheetHandle
import app.ui3.BottomSheetLayout
import app.ui3.SwitchRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.screens.EditorPanel
import app.screens.ExpandableSection
import app.screens.ReviewPanel
import app.screens.ScreenEntry
import app.screens.SectionCard
import app.screens.StepPanel
import app.ui.Page

class TaskRunner(val kind: Int, val target: Any?) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            // Discards the edit by restoring the saved value, then redraws.
            0 -> { val state = target as EditState; state.value = state.savedValue; state.render(); Unit }
            // The stored error is cleared first, so `refresh()` runs without it.
            1 -> { val screen = target as CallLookupScreen; screen.errorMessage = null; screen.refresh(); Unit }
            2 -> { ((target as ActionHolder).action as () -> Any?)(); Unit }
            3 -> {
                val box = target as StateBox
                // Holds the box's monitor while taking and filtering the snapshot. The result
                // keeps the insertion order of the counts: counts {a=3, b=1, c=2} with c ignored
                // give [a].
                synchronized(box) {
                    val stats = box.snapshot()
                    val counts = stats.first as LinkedHashMap<*, *>
                    // Keys seen at least twice that were not ignored
                    val frequent = LinkedHashMap<Any?, Any?>()
                    for ((key, count) in counts) {
                        if ((count as Number).toInt() >= 2 && !(stats.second as LinkedHashSet<*>).contains(key)) {
                            frequent.put(key, count)
                        }
                    }
                    frequent.keys.toList()
                }
            }
            // Each call returns a new iterator over the target.
            4 -> (target as Iterable<*>).iterator()
            5 -> {
                val device = target as DeviceInfo
                // The offset starts at 4 and falls to 0 unless the device passes the Samsung check
                // below.
                var extra = 4
                var model = ""
                val context = device.context
                // A null `MANUFACTURER` or `MODEL` is treated as an empty string, so the checks
                // below never see null.
                var manufacturer: String? = Build.MANUFACTURER
                if (manufacturer == null) {
                    manufacturer = ""
                }
                val buildModel: String? = Build.MODEL
                if (buildModel != null) {
                    model = buildModel
                }
                // Only matching Samsung models get the extra offset
                if (manufacturer.equals("samsung", ignoreCase = true)) {
                    // `find()` matches anywhere in the upper-cased model, so "sm-s918b" becomes
                    // "SM-S918B", contains "SM-S918" and keeps the offset of 4.
                    val pattern = Pattern.compile("SM-(S9\\d\\d|S2\\d\\d|G9\\d\\d|N9\\d\\d|F9\\d\\d)")
                    val upper = model.uppercase(Locale.ROOT)
                    if (!pattern.matcher(upper).find()) {
                        extra = 0
                    }
                } else {
                    extra = 0
                }
                // The offset is converted through `AssistUtils.toFloat` and `Units.toPx`, and the
                // pixel result is truncated to an `Int`.
                Units.toPx(context, 1, AssistUtils.toFloat(extra, context, "ctx")).toInt()
            }
            6 -> {
                val state = (target as UserLoader).state
                val client = state.first as OdooClient
                var user = state.second as OdooRecord?
                if (user == null) {
                    // Reads only the "name" field of the client's own user. An empty result or a
                    // missing name produces a record with an empty name.
                    val row: JSONObject? = client.read("res.users", listOf(client.uid), listOf("name")).optJSONObject(0)
                    val uid = client.uid
                    val name: String? = row?.optString("name")
                    user = OdooRecord(uid, name ?: "")
                    state.second = user
                }
                user
            }
            7 -> target as SyncState
            8 -> (target as SwitchRow).switch.isChecked
            9 -> { (target as AppsPage).loadApps(false); Unit }
            // The files section is re-rendered after the vault store is reset so that it shows the
            // reset state.
            10 -> { val panel = target as IntegrationsPage; AttachVault.store.reset(); panel.renderFilesSection(); Unit }
            11 -> (target as CheckboxField).toggle.isChecked()
            // Flips the card and calls `update()`, whereas branch 14 calls `render()`.
            12 -> { val card = target as SectionCard; card.expanded = !card.expanded; card.update(); Unit }
            13 -> { val client = (target as ClientSource).get() as OdooClient; RecordRepository(client) }
            14 -> { (target as SectionCard).render(); Unit }
            // Cancels any pending load job before switching to the fixed form.
            15 -> { val chooser = target as FormWidget; val job = chooser.loadJob; job?.cancel(null); chooser.showFixedForm("You chose the simple form."); Unit }
            16 -> { val section = target as ExpandableSection; section.applyOpened(!section.opened); Unit }
            17 -> { (target as ReviewPanel).close(); Unit }
            18 -> { (target as StepPanel).next(); Unit }
            19 -> {
                val screen = target as SearchPage
                // If the facet bar's root view is not a `FrameLayout`, no sheet is shown.
                val root = screen.facetBar.rootView as? FrameLayout
                if (root != null) {
                    val context = screen.host.context
                    val sheet = BottomSheetLayout(context)
                    // This is a one-slot holder created before the sheet exists, so the pick (OverlayCallback 4)
                    // can close the sheet. It is filled only after showBottomSheet returns.
                    val handle = arrayOfNulls<SheetHandle>(1)
                    val content = sheet.content
                    val sheetContext = screen.host.context
                    // Each scope option (key, label) becomes (label, checked), where checked means
                    // the key equals the effective scope. With options (all, All) and (mine, Mine)
                    // and effective scope "mine", the result is [(All, false), (Mine, true)].
                    val options = screen.scopeOptions.map { facet -> Pair(facet.second, facet.first == screen.effectiveScope()) }
                    val sections = listOf(Pair("Filters", options))
                    val onPick = OverlayCallback(screen, 4, handle)
                    val iconSize = 18
                    val list = LinearLayout(sheetContext)
                    val palette = DesignSettings.getThemeColorsFor(sheetContext)
                    list.setOrientation(1)
                    sections.forEachIndexed { sectionIndex, section ->
                        val title = section.first
                        val rows = section.second
                        val header = SectionHeader.sectionHeader(sheetContext, title, false, null)
                        val params = ThemedViews.createLayoutParams(0, 0, 7)
                        // The first header has no top margin; each later one has a 12dp gap.
                        params.topMargin = Dimens.dp(sheetContext, if (sectionIndex == 0) 0 else 12)
                        list.addView(header, params)
                        rows.forEachIndexed { optionIndex, option ->
                            val label = option.first as String
                            val checked = option.second
                            val row = AssistUtils.newGravityLayout(sheetContext, 0, 16)
                            row.setMinimumHeight(Dimens.dp(sheetContext, 48))
                            row.setClickable(true)
                            // The delegate reads the checked state captured when the row was
                            // built.
                            val state = { checked }
                            row.setContentDescription(label)
                            row.setFocusable(true)
                            row.setAccessibilityDelegate(RoleAccessibilityDelegate("android.widget.CheckBox", 0, state))
                            row.addView(TextStyles.label(sheetContext, label, TextStyle2.Body, palette.textPrimary), LinearLayout.LayoutParams(0, -2, 1.0f))
                            // Only checked rows get the 18dp accent check icon after the label.
                            if (checked) {
                                val icon = IconPicker.iconFor(sheetContext, IconKind.Check, palette.accent, 18)
                                val width = Dimens.dp(sheetContext, iconSize)
                                val height = Dimens.dp(sheetContext, iconSize)
                                row.addView(icon, LinearLayout.LayoutParams(width, height))
                            }
                            // The row reports its section and option indexes. With the single
                            // "Filters" section, `sectionIndex` is always 0.
                            row.setOnClickListener { onPick(sectionIndex, optionIndex) }
                            list.addView(row, ThemedViews.createLayoutParams(0, 0, 7))
                        }
                    }
                    content.addView(list, ThemedViews.createLayoutParams(0, 0, 7))
                    // The handle is filled only after the sheet is on screen, so a pick made from
                    // it finds the live handle.
                    handle[0] = ThemedViews.showBottomSheet(root, sheet)
                }
                Unit
            }
            // Clears the query before reloading, so the list reloads without a search term.
            20 -> { val list = (target as ListController).list; list.query = null; list.reload(true); Unit }
            21 -> (target as ScreenEntry).create() as Page
            22 -> (target as OdooSession).host.client
            // Empties the set held in the store's first slot, then shows the message and
            // re-renders.
            23 -> { val screen = target as SuggestionsScreen; ((screen.store as StateBox).first as LinkedHashSet<*>).clear(); screen.message = "Ignored suggestions are shown again."; screen.render(); Unit }
            24 -> { (target as EditorPanel).refresh(); Unit }
            25 -> { (target as EditorPanel).refresh(); Unit }
            26 -> { (target as EditorPanel).refresh(); Unit }
            // Visibility 0 means the type list is shown; only then is it hidden.
            27 -> { val screen = target as PhoneLookupPanel; if (screen.typeList.visibility == 0) { screen.typeList.visibility = 8 }; Unit }
            // Text set by the field itself (updating) starts no search.
            28 -> { val field = target as TagSearchView; if (!field.updating) { field.scheduleSearch(field.searchInput.getText().toString()) }; Unit }
            else -> { (target as PickerPanel).apply(); Unit }
        }
    }
}
